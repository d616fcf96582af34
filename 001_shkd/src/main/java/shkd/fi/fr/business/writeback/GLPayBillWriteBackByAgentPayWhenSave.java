/*
 * Writes amounts from an agent-pay bill back into the payment plans of the salary grant bills its
 * entry rows came from, for save, submit and delete. writeBack reads the bill and the operation
 * from the parameter map. For each entry row it locks and reloads the referenced grant bill and
 * passes it to the save or delete path. Both paths match entry rows to payment plans by source
 * entry id, move the row amount between unlocked and locked, record the write-back in the plan's
 * payplanwriteback sub-entry, judge plan and bill pay status, and save. Per-row values sit in
 * fields that the helper methods read, so they must be set before each helper runs.
 */
package shkd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;

/**
 * @description 保存、提交、删除时，根据代发单反写薪酬发放单
 * 工资单内部明细行不做反写，支付计划作为中间桥梁
 */
public class GLPayBillWriteBackByAgentPayWhenSave {

    private static final Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayWhenSave.class);
    /**
     * Caller input; writeBack reads the keys info, an array whose first element is the agent-pay
     * bill, and operate.
     */
    private Map<String, Object> param = null;
    private String sourceEntity = null;
    private Long sourceId = 0L;
    /**
     * sourceEntryId, targetEntryId and amount are overwritten for each entry row. hasWritedBack,
     * setPayPlanSubEntry and isNeedRemove read them, so those helpers always see the row currently
     * being matched.
     */
    private Long sourceEntryId = 0L;
    private Object[] info = null;
    private DynamicObjectCollection infoEntry = null;
    private int entryLines = 0;
    private String targetEntity = null;
    private Long targetId = 0L;
    private Long targetEntryId = 0L;
    /**
     * Save, submit and delete are handled; any other value leaves the grant bill untouched.
     */
    private String operate = null;
    private boolean isSuccess = false;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Never reassigned, so every new write-back record is stored live as "0", and hasWritedBack
     * looks only for live records.
     */
    private String tombstone = "0";

    /**
     * Only stores the map; parsing happens inside writeBack, which must run before any helper.
     */
    public GLPayBillWriteBackByAgentPayWhenSave(Map<String, Object> param) {
        this.param = param;
    }

    // 初始化部分参数
    private void parseParams() {
        this.info = (Object[]) this.param.get("info");
        this.operate = (String) this.param.get("operate");
        // Only the first element of info is read; its entry rows drive the whole write-back.
        DynamicObject infoDyo = (DynamicObject)this.info[0];
        this.infoEntry = infoDyo.getDynamicObjectCollection("entry");
        this.sourceEntity = (String)infoDyo.get("sourcebilltype");
        this.targetEntity = infoDyo.getDataEntityType().getName();
        // targetEntity and targetId identify the agent-pay bill in every write-back record and
        // every lookup.
        this.targetId = (Long)infoDyo.getPkValue();
    }

    /**
     *  反写方法入口
     */
    public OperationResult writeBack() {
        // 参数初始化
        this.parseParams();
        // Stays null when the entry is empty or when operate is not save, submit or delete,
        // because no branch assigns it then.
        OperationResult opResult = null;
        // Each entry row names a source pay bill through sourcebillid, so one agent-pay bill can
        // write back to several pay bills, one row at a time. writeBack returns the result of the
        // last row handled.
        for (DynamicObject row : this.infoEntry) {
            this.sourceId = (Long)row.get("sourcebillid");

            // 读取工资发放单
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
            if (payBill == null) {
                opResult = OperationResultHelper.buildFailedOpResult("shkd_er_salarygrant", "fi.fr.GLPayBillWriteBackByAgentPayWhenSave_1", ResManager.loadResFormat("源单数据不存在", "GLPayBillWriteBackTask_2", "shkd-fi-fr-business"));
                // A missing grant bill ends the run at once, so rows after it are not processed.
                return opResult;
            }

            if (!"save".equals(this.operate) && !"submit".equals(this.operate)) {
                if ("delete".equals(this.operate)) {
                    // The lock key is the grant bill id, so write-backs to the same bill run one
                    // after another; try-with-resources closes the lock on exit.
                    try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId, "反写薪酬发放单：" + this.sourceId)) {
                        dLock.lock();
                        // Reloaded under the lock, so it holds what a write-back that held the
                        // lock before saved.
                        payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                        opResult = this.changeStatusWhenDelete(payBill);
                    }
                }
            } else {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId, "反写薪酬发放单：" + this.sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    opResult = this.changeStatusWhenSave(payBill);
                }
            }
        }

        return opResult;
    }

    // 保存和提交逻辑
    private OperationResult changeStatusWhenSave(DynamicObject payBill) {
        // Every payment plan is checked against every entry row, and rows pointing at plans of
        // other grant bills match nothing here. Locked and settled amounts are summed over all
        // plans, matched or not, to judge the bill status.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
        for(int i = 0, len = payPlanEntry.size(); i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            // 取出反写信息
            for (DynamicObject row : this.infoEntry) {
                this.sourceEntryId = (Long)row.get("sourceentryid");
                this.targetEntryId = (Long)row.getPkValue();
                this.amount = (BigDecimal)row.get("e_amount");
                // This check runs for every row against every plan. A row already written back is
                // skipped; the other rows are still written back and the bill is saved.
                if (this.hasWritedBack()) {
                    continue;
                }
                // 找到对应的支付计划进行反写
                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
                    // Earlier live save, submit or cancel-pay records for the same agent-pay row
                    // are reversed first, so a re-save replaces the old amount instead of adding
                    // to it. Example: locked 100, unlocked 400, earlier record 100, new amount
                    // 150: reversal gives locked 0 and unlocked 500, then applying 150 gives
                    // locked 150 and unlocked 350.
                    if (payPlanSubEntry.size() > 0) {
                        for (DynamicObject dynObj : payPlanSubEntry) {
                            if ("save".equals(dynObj.getString("operate")) &&
                                    this.targetId.equals(dynObj.getLong("targetid")) &&
                                    this.targetEntryId.equals(dynObj.getLong("targetentryid")) &&
                                    dynObj.getString("tombstone").equals("false") ||
                                "submit".equals(dynObj.getString("operate")) &&
                                        this.targetId.equals(dynObj.getLong("targetid")) &&
                                        this.targetEntryId.equals(dynObj.getLong("targetentryid")) &&
                                        dynObj.getString("tombstone").equals("false") ||
                                WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate")) &&
                                        this.targetId.equals(dynObj.getLong("targetid")) &&
                                        this.targetEntryId.equals(dynObj.getLong("targetentryid")) &&
                                        dynObj.getString("tombstone").equals("false")) {
                                BigDecimal lastAmount = dynObj.getBigDecimal("amount");
                                unlockAmt = unlockAmt.add(lastAmount);
                                lockedAmt = lockedAmt.subtract(lastAmount);
                                payPlan.set("unlockamt", unlockAmt);
                                payPlan.set("lockedamt", lockedAmt);
                            }
                        }
                    }

                    unlockAmt = unlockAmt.subtract(this.amount);
                    lockedAmt = lockedAmt.add(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    payPlan.set("lockedamt", lockedAmt);
                    // Status is judged from the updated amounts before the new write-back record
                    // is added.
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // Recording happens once per matched row, so a plan matched by two rows gets
                    // two new records.
                    this.setPayPlanSubEntry(payPlan);
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }
        // 根据已锁定、已结算金额汇总判断单据付款状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);
        // The whole grant bill is saved once, after all plans are processed, and afterSaveData
        // turns the save result into the returned operation result.
        return this.afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
    }

    // 删除逻辑
    private OperationResult changeStatusWhenDelete(DynamicObject payBill) {
        // Delete only releases amounts: each matched row's amount moves from locked back to
        // unlocked, and earlier records are not reversed. Example: locked 150, unlocked 350,
        // amount 150 gives locked 0 and unlocked 500.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
        for(int i = 0, len = payPlanEntry.size(); i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();

            for (DynamicObject row : this.infoEntry) {
                this.sourceEntryId = (Long)row.get("sourceentryid");
                this.targetEntryId = (Long)row.getPkValue();
                this.amount = (BigDecimal)row.get("e_amount");
                // In delete mode the lookup searches for an earlier live delete record with the
                // same amount, so repeating a delete does not release the amount twice.
                if (this.hasWritedBack()) {
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    lockedAmt = lockedAmt.subtract(this.amount);
                    unlockAmt = unlockAmt.add(this.amount);
                    payPlan.set("lockedamt", lockedAmt);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    this.setPayPlanSubEntry(payPlan);
                }
            }

            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }

        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);
        return this.afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
    }

    // 支付计划的反写子表数据
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        // Older records of the same agent-pay row are marked "1" before the new one is appended,
        // so this pass never marks the appended record.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject dynObj : payPlanSubEntry) {
            if (this.isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"), dynObj.getString("operate"))) {
                dynObj.set("tombstone", "1");
            }
        }

        // The new record stores the current row's target ids, operation, amount and time.
        // hasWritedBack and the reversal step in changeStatusWhenSave read it later.
        DynamicObject dynObj = payPlanSubEntry.addNew();
        dynObj.set("targetentity", this.targetEntity);
        dynObj.set("targetid", this.targetId);
        dynObj.set("targetentryid", this.targetEntryId);
        dynObj.set("operate", this.operate);
        dynObj.set("writebacktime", new Date());
        dynObj.set("amount", this.amount);
        dynObj.set("tombstone", this.tombstone);
    }

    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate) {
        // Only records for the same bill type, bill and entry row can be superseded.
        boolean firstCompare = this.targetEntity.equals(targetEntity) &&
                this.targetId.equals(targetId) &&
                this.targetEntryId.equals(targetEntryid);
        if (!firstCompare) {
            return false;
        } else {
            // A save or submit supersedes earlier save, submit and cancel-pay records. A delete
            // supersedes every earlier record of the row, including earlier deletes. Any other
            // pairing, such as an earlier delete seen during a save, is kept.
            if (("save".equals(this.operate) && "save".equals(operate)) || ("save".equals(this.operate) &&
                    "submit".equals(operate))) {
                return true;
            } else if (("submit".equals(this.operate) && "save".equals(operate)) || ("submit".equals(this.operate) && "submit".equals(operate))) {
                return true;
            } else if (("save".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) || ("submit".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
                return true;
            } else {
                if ("delete".equals(this.operate)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private boolean hasWritedBack() {
        // Queries the stored grant bill rather than the in-memory copy, so records appended during
        // this call are not seen until the bill is saved.
        QFilter idFil = new QFilter("id", "=", this.sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", this.targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", this.targetEntryId);
        QFilter operateFil;
        // Save and submit are grouped with cancel pay. Re-saving a row with an unchanged amount is
        // skipped when any live record of these operations already holds that amount.
        if (!"save".equals(this.operate) && !"submit".equals(this.operate)) {
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", this.operate);
        } else {
            List<String> operateList = new LinkedList();
            operateList.add("save");
            operateList.add("submit");
            operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        }

        // The amount is part of the key. Changing a row's amount makes the row count as not yet
        // written back, so it goes through the reversal path.
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", this.amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);
        // exists only tells whether some plan of the bill has a matching record, not which plan
        // has it.
        return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[]{idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
    }

    private OperationResult afterSaveData(Object[] saveResult) {
        // Success means the save returned at least one object. A null or empty result yields a
        // failure reported against sourceEntity.
        if (null != saveResult && saveResult.length > 0) {
            return OperationResultHelper.buildSuccessOpResult(String.format(ResManager.loadKDString(
                    "operate: %s，反写执行成功",
                    "GLPayBillWriteBackTask_3", "shkd-fi-fr-business"), this.operate));
        } else {
            String msg = String.format(ResManager.loadKDString(
                    "operate: %s，反写执行失败",
                    "GLPayBillWriteBackTask_4", "shkd-fi-fr-business"), this.operate);
            return OperationResultHelper.buildFailedOpResult(this.sourceEntity, "fi.fr.GLPayBillWriteBackByAgentPayWhenSave_2", msg);
        }
    }

}
