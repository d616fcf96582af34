/*
 * Keeps a contract archive (shkd_contractinfo) in step with the audit, unaudit and delete
 * operations on a purchase contract. onPreparePropertys adds the bill fields the handlers read,
 * and endOperationTransaction picks a private method by operation key; any other key does nothing.
 * On audit, an unlinked bill gets a new archive and a linked bill's archive is refreshed, and only
 * new archives are then linked back to their bills. On unaudit, the linked archives' status is set
 * to unaudit. On delete, the archives are unaudited and then deleted. Each archive write runs in
 * its own requiresNew transaction, and any failure is rethrown out of the operation.
 */
package shkd.scmc.conm.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 采购合同操作插件
 */
public class PurContractOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("biztimebegin");
        e.getFieldKeys().add("biztimeend");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("shkd_contractinfo");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        // 单据体
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("billentry.project");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 审核，生成或更新合同基础档案
        if ("audit".equals(e.getOperationKey())) {
            saveContractInfo(e.getDataEntities());
        }
        // 反审核，合同基础档案状态变成未审核
        else if ("unaudit".equals(e.getOperationKey())) {
            changeContractInfo(e.getDataEntities());
        }
        // 删除，反审核删除合同基础档案
        else if ("delete".equals(e.getOperationKey())) {
            deleteContractInfo(e.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * For each audited bill, a new archive is created with its identity fields set once, or the
     * linked archive is loaded. The descriptive fields are then overwritten in both cases. An
     * existing archive keeps its creator, number, enable flag and status.
     */
    private void saveContractInfo(DynamicObject[] dataEntities) {
        // 待保存的合同基础档案集合
        List<DynamicObject> contractInfoList = new ArrayList<>();
        // 新建合同基础档案的采购合同ID集合
        Set<Object> ids = new HashSet<>();
        // 编码为Key的采购合同基础档案（回写采购合同时使用）
        Map<String, DynamicObject> contractInfoMap = new HashMap<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractInfo;
            // A null link means the bill needs a new archive. Only the IDs of these bills go into
            // ids, and so only these bills are linked back later.
            if (contractBill.getDynamicObject("shkd_contractinfo") == null) {
                // 新建采购合同基础档案
                contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
                // 合同档案编码取单据编码
                contractInfo.set("shkd_contractid", contractBill.getPkValue());
                contractInfo.set("number", contractBill.getString("billno"));
                // 生效状态
                contractInfo.set("enable", "1");
                contractInfo.set("shkd_contracttype", "conm_purcontract");
                // 自动生成合同基础档案
                contractInfo.set("shkd_autgeneration", "1");
                // 数据状态：已审核
                contractInfo.set("status", "C");
                // 创建人取审核人
                contractInfo.set("creator", contractBill.getDynamicObject("auditor"));
                ids.add(contractBill.getPkValue());
            } else {
                DynamicObject conInfo = contractBill.getDynamicObject("shkd_contractinfo");
                // Loads the full stored archive by the primary key held in the bill's link, and
                // the fields below overwrite it.
                contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), "shkd_contractinfo");
            }
            contractInfo.set("name", contractBill.getString("billname"));
            //合同当前含税金额
            contractInfo.set("shkd_contractamount", contractBill.getBigDecimal("totalamount"));
            contractInfo.set("shkd_begindate", contractBill.getDate("biztimebegin"));
            contractInfo.set("shkd_enddate", contractBill.getDate("biztimeend"));
            contractInfo.set("createorg", contractBill.getDynamicObject("org"));
            // 合同状态：已审核
            contractInfo.set("shkd_contractstatus", "audit");
            contractInfo.set("shkd_partytype", "bd_supplier");
            DynamicObject supplier = contractBill.getDynamicObject("supplier");
            contractInfo.set("shkd_contractparty", supplier);
            // A supplier must be set on every audited bill because its name is read directly. A
            // missing supplier throws and stops the audit handler before anything is saved.
            contractInfo.set("shkd_contparname", supplier.getString("name"));
            // 合同类型
            DynamicObject conType = contractBill.getDynamicObject("type");
            // Without a contract type, the type name and framework flag keep whatever the archive
            // already held, or stay unset on a new archive.
            if (conType != null) {
                contractInfo.set("shkd_contype", conType.getString("name"));
                // 合同大类为【框架采购合同】，则选择“是”，其余为“否”
                String conmprop = conType.getString("conmprop");
                // For example, conmprop "A" gives "1", and any other value, including null, gives
                // "0".
                contractInfo.set("shkd_frameworkcontract", "A".equals(conmprop) ? "1" : "0");
            }
            contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));
            DynamicObjectCollection billEntries = contractBill.getDynamicObjectCollection("billentry");
            // Only the first entry row's project is copied. With no entry rows, shkd_project is
            // not touched.
            if (billEntries.size() > 0) {
                DynamicObject entry = billEntries.get(0);
                // 取第一行分录的项目
                contractInfo.set("shkd_project", entry.getDynamicObject("project"));
            }
            contractInfoList.add(contractInfo);
            // The map is keyed by bill number and holds both new and refreshed archives, but only
            // bills in ids are looked up in it.
            contractInfoMap.put(contractBill.getString("billno"), contractInfo);
        }
        // 在独立事务中保存采购合同基础档案，失败时回滚并抛出
        try (TXHandle txHandle = TX.requiresNew()) {
            // A failed save result becomes a KDBizException that carries the result message. Any
            // throwable marks the new transaction for rollback and is rethrown, so the linking
            // step below does not run.
            try {
                OperationResult result = OperationServiceHelper.executeOperate("save", "shkd_contractinfo",
                        contractInfoList.toArray(new DynamicObject[contractInfoList.size()]),
                        OperateOption.create());
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
            } catch (Throwable throwable) {
                txHandle.markRollback();
                throw throwable;
            }
        }
        // Bills that were already linked are not reloaded, because ids holds only the bills that
        // received a new archive.
        DynamicObject[] contractBills = BusinessDataServiceHelper.load("conm_purcontract",
                "id,billno,shkd_contractinfo", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject contractBill : contractBills) {
            String contractCode = contractBill.getString("billno");
            if (contractInfoMap.containsKey(contractCode)) {
                contractBill.set("shkd_contractinfo", contractInfoMap.get(contractCode));
            }
        }
        // 保存采购合同
        SaveServiceHelper.save(contractBills);
    }

    /**
     * Bills without a link are skipped. Each linked archive is reloaded with only its ID and
     * status and switched to unaudit.
     */
    private void changeContractInfo(DynamicObject[] dataEntities) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            // 收集关联的合同基础档案ID，再重新加载以更新状态
            if (contractinfo != null) {
                ids.add(contractinfo.getPkValue());
            }
        }
        DynamicObject[] contractInfos = BusinessDataServiceHelper.load("shkd_contractinfo",
                "id,shkd_contractstatus", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject contractInfo : contractInfos) {
            contractInfo.set("shkd_contractstatus", "unaudit");
        }
        // The status save runs in a new transaction. On any throwable, that transaction is rolled
        // back and the error is rethrown to the unaudit operation.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(contractInfos);
            } catch (Throwable throwable) {
                txHandle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Collects the archive IDs of linked bills and runs the archive's own unaudit and delete
     * operations on them by primary key.
     */
    private void deleteContractInfo(DynamicObject[] dataEntities) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if (contractinfo != null) {
                ids.add(contractinfo.getPkValue());
            }
        }
        // Both operations run in the same transaction. An exception or a failed result rolls back
        // both and is rethrown to the delete operation.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 先反审核，再删除合同基础档案
                OperationResult result = OperationServiceHelper.executeOperate("unaudit", "shkd_contractinfo",
                        ids.toArray(new Object[ids.size()]), OperateOption.create());
                // Delete runs only after unaudit succeeds. If unaudit fails, delete is skipped and
                // the unaudit result's message is the one thrown.
                if (result.isSuccess()) {
                    result = OperationServiceHelper.executeOperate("delete", "shkd_contractinfo",
                            ids.toArray(new Object[ids.size()]), OperateOption.create());
                }
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
            } catch (Throwable throwable) {
                txHandle.markRollback();
                throw throwable;
            }
        }
    }
}
