/*
 * Applies status changes reported by downstream documents to the payment-plan entries of a
 * shkd_er_salarygrant bill, then saves the bill. writeBack walks the parameter maps and loads the
 * bill named by each map's sourcepk. It takes a lock keyed on that id, reloads the bill under the
 * lock and dispatches on the operate value to one invoke or check method. Each invoke method
 * shifts the locked, unlocked, settled and unsettled amounts of matching entries, appends a
 * write-back record through setPayPlanSubEntry, passes entry and bill totals to
 * GLPayBillPayStatusJudge and saves; each check method runs the same arithmetic on local values,
 * saves nothing and returns the first error message. The source, target, operate and amount fields
 * are state shared by all methods: the dispatch loop and the inner entry loops overwrite them, and
 * hasWritedBack, setPayPlanSubEntry, isNeedRemove and the isRefund/isRenote queries read them, so
 * they must be set before those helpers run.
 */
package shkd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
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
 * @Description: 薪酬发放单的下游单据状态变化任务类
 */
public class GLPayBillWriteBackTask {
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);

    /**
     * Write-back requests, one map per downstream record. Keys read here are sourcepk, targetpk,
     * operate, sourceentrypk, targetentrypk, amount, refundamt and reason; sourceentity and
     * targetentity are read from the first map only.
     */
    private List<Map<String, Object>> paramList = null;
    /**
     * Read from the first map by parseParams; only afterSaveData uses it, as the entity named in a
     * failed result.
     */
    private String sourceEntity = null;
    /**
     * Set by writeBack for each map; it is the bill id in every query filter and in the lock key.
     */
    private Long sourceId = 0L;
    /**
     * Overwritten on each inner-loop pass with that map's sourceentrypk; compared with each
     * entry's primary key to pick the entries to change, and read by isRenote and isRefund.
     */
    private Long sourceEntryId = 0L;
    /**
     * Taken once from the first map, so every request in one task is handled as coming from the
     * same downstream entity type.
     */
    private String targetEntity = null;
    /**
     * Set per outer map; stored on new write-back records and, through the "<>" filters, used to
     * leave this target's own records out of the isRefund, isRenote and isRefundOrRenote checks.
     */
    private Long targetId = 0L;
    /**
     * Set per inner map; part of the duplicate test in hasWritedBack and of the target match in
     * isNeedRemove.
     */
    private Long targetEntryId = 0L;
    /**
     * Set per outer map; drives the dispatch in writeBack and acts as the current operation when
     * isNeedRemove pairs old records.
     */
    private String operate = null;
    /**
     * Holds the value read last by an inner loop, from the amount or the refundamt key depending
     * on the method; it is what gets added or subtracted and what the new write-back record
     * stores.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Never reassigned in this class, so every filter and every new record uses "0";
     * setPayPlanSubEntry writes "1" directly on the records it cancels.
     */
    private String tombstone = "0";// 墓碑标志，0普通数据，1墓碑数据

    public GLPayBillWriteBackTask(List<Map<String, Object>> paramList) {
        // Keeps the list passed in; nothing is read until writeBack runs, and parseParams needs at
        // least one map.
        this.paramList = paramList;
    }

    /**
     * 解析公共参数
     */
    private void parseParams() {
        // An empty list makes get(0) throw IndexOutOfBoundsException before any bill is loaded.
        Map<String, Object> paramMap = paramList.get(0);
        this.sourceEntity = (String) paramMap.get("sourceentity");
        this.targetEntity = (String) paramMap.get("targetentity");
    }

    /**
     * Only the result for the last map handled is returned, because each branch overwrites
     * opResult. The invoke methods always return null, so a non-null value comes from a missing
     * bill or from a failed validation. A map whose operate matches no branch has no effect.
     */
    public String writeBack() {
        this.parseParams();

        String opResult = null;
        for (Map<String, Object> paramMap : paramList) {
            // sourcepk and targetpk must hold Long values, otherwise the cast throws
            // ClassCastException.
            this.sourceId = (Long) paramMap.get("sourcepk");
            this.targetId = (Long) paramMap.get("targetpk");
            this.operate = (String) paramMap.get("operate");

            // 查询源单数据实体
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
            // A missing bill ends the whole task at once with a localized message, so maps after
            // this one are not processed.
            if (payBill == null) {
                opResult = ResManager.loadKDString("源单数据不存在", "GLPayBillWriteBackTask_2", "shkd-fi-fr-business");
                return opResult;
            }

            // 支付
            if (WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                // The lock key depends only on the bill id, so every operation on the same bill,
                // validation or write-back, waits for the current holder. Try-with-resources
                // releases the lock when the block exits, also when an exception is thrown.
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    // 在锁内重新读取薪酬发放单，取到前一个持锁反写保存后的数据
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    // invokePaySuccess iterates over the whole paramList, not only this map, and
                    // relies on hasWritedBack to decide which maps still need applying.
                    opResult = this.invokePaySuccess(payBill);
                }
                // continue skips the remaining operate tests once one branch has run.
                continue;
            }

            // 取消支付
            if (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeCancelPay(payBill);
                }
                continue;
            }

            // 重开
            if (WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeRenote(payBill);
                }
                continue;
            }

            // 退款
            if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeRefund(payBill);
                }
                continue;
            }

            // 取消重开校验
            if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
                // Validation branches use the same lock key as the write-back branches and differ
                // only in the lock description, so a check cannot interleave with a write-back on
                // the same bill.
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "校验薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.checkInvokeCancelRenote(payBill);
                }
                continue;
            }

            // 取消重开
            if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeCancelRenote(payBill);
                }
                continue;
            }

            // 取消退款校验
            if (WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)) {
                // The cancel-refund check reuses the cancel-renote check, so it reads refundamt
                // just like the cancel-refund write-back.
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "校验薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.checkInvokeCancelRefund(payBill);
                }
                continue;
            }

            // 取消退款
            if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeCancelRefund(payBill);
                }
                continue;
            }
            // 追回校验
            if (WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue().equals(operate)) {
                // The chargeback check reads the amount key, the same key the chargeback
                // write-back uses.
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "校验薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.checkInvokeReback(payBill);
                }
                continue;
            }

            // 追回
            if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(operate)) {
                // The last branch needs no continue because the loop body ends here.
                try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId)) {
                    dLock.lock();
                    payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
                    log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate);
                    opResult = this.invokeReback(payBill);
                }
            }
        }

        return opResult;
    }

    /**
     * 根据反写属性判断当前数据是否已反写过,如果已反写过，则不需要再次执行反写了
     */
    private boolean hasWritedBack() {
        // A request counts as already applied when the bill holds a live record matching the
        // current target entity, target id, target entry, operate and amount. Example: a pay of
        // 300 recorded for target entry 5 matches again only for the pay operate and an amount of
        // 300; 250 for the same entry does not match.
        QFilter idFil = new QFilter("id", "=", this.sourceId);

        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", this.targetEntity);

        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);

        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", this.targetEntryId);

        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", this.operate);

        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", this.amount);

        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);

        return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[] { idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil });
    }

    /**
     * 当前单据是否存在其他下游单据的重开或退款的操作（当前下游单据的记录在内存中已作废，库中保存前仍有效，故排除）
     */
    private boolean isRefundOrRenote() {
        // Searches every entry of the bill; the literals refund and renote are compared with the
        // stored operate values as they stand.
        QFilter idFil = new QFilter("id", "=", this.sourceId);
        List<String> operateList = new LinkedList<>();
        operateList.add("refund");
        operateList.add("renote");

        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);
        QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
        return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[] { idFil, operateFil, tombstoneFil, otherTargetFil });
    }

    /**
     * 当前分录是否存在其他下游单据的重开操作
     */
    private boolean isRenote() {
        // Filters on sourceEntryId, so the caller must have set it for the entry being changed;
        // invokeCancelRenote uses the answer to decide whether the entry's renote flag may return
        // to "0".
        QFilter idFil = new QFilter("paymentplan.id", "=", this.sourceEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", "renote");
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);
        QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
        return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[] { idFil, operateFil, tombstoneFil, otherTargetFil });
    }

    /**
     * 当前分录是否存在其他下游单据的退款操作
     */
    private boolean isRefund() {
        // Same shape as isRenote with refund; invokeCancelRefund uses it to decide whether the
        // entry's refund flag may return to "0".
        QFilter idFil = new QFilter("paymentplan.id", "=", this.sourceEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", "refund");
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);
        QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
        return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[] { idFil, operateFil, tombstoneFil, otherTargetFil });
    }

    /**
     * 执行上游单据重开操作
     *
     * @param payBill
     *            薪酬发放单
     */
    private String invokeRenote(DynamicObject payBill) {
        // Renote takes back part of a settled amount using each map's refundamt: settled falls,
        // unsettled and unlocked rise, and locked is left alone.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            // For each entry every map is examined, so a map whose sourceentrypk names no entry of
            // this bill changes nothing.
            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("refundamt");
                // The check runs for every parameter map on every payment-plan entry. A map already
                // written back is skipped; the other maps are still written back and saved.
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                // Long.equals compares the values; == on boxed ids would compare references, and
                // for large ids those differ even when the values match.
                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Example: settledamt 500, unsettleamt 500 and unlockamt 0 with refundamt 100
                    // become 400, 600 and 100.
                    settledAmt = settledAmt.subtract(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    unsettleAmt = unsettleAmt.add(this.amount);
                    payPlan.set("unsettleamt", unsettleAmt);

                    unlockAmt = unlockAmt.add(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // lockedAmt is passed as read, since renote does not change it.
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    // Runs after the arithmetic so the new record stores this map's amount, and so
                    // an earlier cancel-renote record of the same target entry is tombstoned.
                    this.setPayPlanSubEntry(payPlan);

                    payPlan.set("renote", "1");
                }
            }

            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            // Sums are taken after the inner loop so they include this entry's new values.
            // Example: entries with locked 700 and 0 and settled 400 and 1000 give 700 and 1400,
            // which are compared with totalamount.
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));

        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);

        // this.amount here is the refundamt of the map read last in the final inner pass; a zero
        // leaves refundornote as it was loaded.
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            payBill.set("refundornote", "1");
        }
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        // Always null, so writeBack receives no message from a completed renote.
        return null;
    }

    /**
     * 执行上游单据退款操作
     */
    private String invokeRefund(DynamicObject payBill) {

        // Same arithmetic as invokeRenote with refundamt; the two differ only in their flags,
        // described below.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("refundamt");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    settledAmt = settledAmt.subtract(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    unsettleAmt = unsettleAmt.add(this.amount);
                    payPlan.set("unsettleamt", unsettleAmt);

                    unlockAmt = unlockAmt.add(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    this.setPayPlanSubEntry(payPlan);

                    // The entry refund flag is set only for a non-zero amount, so a zero refund
                    // records history without marking the entry.
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        payPlan.set("refund", "1");
                    }
                }
            }

            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));

        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);

        // Unlike invokeRenote, the bill-level flag is set whatever the amount.
        payBill.set("refundornote", "1");

        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * 执行追回
     */
    private String invokeReback(DynamicObject payBill) {
        // Chargeback moves the map's amount from locked to unlocked; settled and unsettled stay as
        // they are.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                // Reads the amount key, not refundamt.
                this.amount = (BigDecimal) paramMap.get("amount");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // The reason text is stored on the entry together with the reback flag; a map
                    // without the reason key stores null.
                    String rebackdesc = (String) paramMap.get("reason");

                    // Example: lockedamt 700 and unlockamt 0 with amount 200 become 500 and 200.
                    lockedAmt = lockedAmt.subtract(this.amount);
                    payPlan.set("lockedamt", lockedAmt);

                    unlockAmt = unlockAmt.add(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    this.setPayPlanSubEntry(payPlan);

                    payPlan.set("reback", "1");
                    payPlan.set("rebackdesc", rebackdesc);
                }
            }
            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * 执行上游单据支付操作
     */
    private String invokePaySuccess(DynamicObject payBill) {

        // Pay moves the amount from locked to settled and lowers unsettled by the same amount;
        // unlockamt is not changed.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("amount");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + this.targetEntity + "分录ID：" + this.targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 锁定数量=原锁定数量-反写金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Example: lockedamt 1000, settledamt 200 and unsettleamt 800 with amount 300
                    // become 700, 500 and 500.
                    lockedAmt = lockedAmt.subtract(this.amount);
                    payPlan.set("lockedamt", lockedAmt);

                    settledAmt = settledAmt.add(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    // Written from the value read above, so it falls by exactly the amount that
                    // lockedamt falls.
                    payPlan.set("unsettleamt", unsettleAmt.subtract(amount));

                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    this.setPayPlanSubEntry(payPlan);
                }
            }

            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * 执行上游单据取消支付操作
     */

    private String invokeCancelPay(DynamicObject payBill) {
        // Exact inverse of invokePaySuccess: locked and unsettled rise and settled falls by
        // amount, while unlocked stays.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("amount");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Example: locked 700, settled 500 and unsettled 500 with 300 return to 1000,
                    // 200 and 800.
                    lockedAmt = lockedAmt.add(this.amount);
                    payPlan.set("lockedamt", lockedAmt);

                    settledAmt = settledAmt.subtract(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    payPlan.set("unsettleamt", unsettleAmt.add(amount));

                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    // Here setPayPlanSubEntry tombstones the earlier pay record of the same target
                    // entry, so hasWritedBack no longer finds it and a later pay of the same
                    // amount is applied again.
                    this.setPayPlanSubEntry(payPlan);
                }
            }
            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * 执行上游单据取消重开操作
     */
    private String invokeCancelRenote(DynamicObject payBill) {
        // Inverse of invokeRenote on the same refundamt: settled rises while unsettled and
        // unlocked fall.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("refundamt");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Example: settled 400, unsettled 600 and unlocked 100 with refundamt 100
                    // return to 500, 500 and 0.
                    settledAmt = settledAmt.add(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    unsettleAmt = unsettleAmt.subtract(this.amount);
                    payPlan.set("unsettleamt", unsettleAmt);

                    unlockAmt = unlockAmt.subtract(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    this.setPayPlanSubEntry(payPlan);

                    // 判定当前分录是否已经没有重开了
                    if (!this.isRenote()) {
                        payPlan.set("renote", "0");
                    }
                }
            }
            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);

        // 判定当前单据是否还有退款或重开
        if (!this.isRefundOrRenote()) {
            payBill.set("refundornote", "0");
        }
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * Dry run of cancel-renote: applies the refundamt arithmetic to local values, never sets a
     * field or saves, and returns the first message GLPayBillExcessVerify produces, or null when
     * every matching entry passes. The operate passed is the validation value chosen in writeBack.
     */
    private String checkInvokeCancelRenote(DynamicObject payBill) {
        log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始校验：" + operate);
        String opResult = null;
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("refundamt");
                // Maps already applied are skipped here as well, so they are not validated.
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // The check tests the state the bill would be in if the renote were undone.
                    settledAmt = settledAmt.add(this.amount);
                    unsettleAmt = unsettleAmt.subtract(this.amount);
                    unlockAmt = unlockAmt.subtract(this.amount);

                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    if (opResult != null) {
                        // Returning at the first failure leaves later entries and maps unchecked.
                        return opResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 执行取消退款的校验：取消退款与取消重开的金额变动相同（refundamt），按同样方式试算，不保存
     */
    private String checkInvokeCancelRefund(DynamicObject payBill) {
        // The operate field still holds the cancel-refund validation value, so that is the value
        // GLPayBillExcessVerify and the log receive.
        return this.checkInvokeCancelRenote(payBill);
    }

    /**
     * 执行上游单据取消退款操作
     */
    private String invokeCancelRefund(DynamicObject payBill) {

        // Reverses invokeRefund with the same refundamt; unlike invokeRefund it clears flags
        // rather than setting them.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("refundamt");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                // Example: settled 400, unsettled 600 and unlocked 100 with refundamt 100 return
                // to 500, 500 and 0.
                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Cancel-refund undoes the refund: it adds back to settled and takes from
                    // unsettled and unlocked.
                    settledAmt = settledAmt.add(this.amount);
                    payPlan.set("settledamt", settledAmt);

                    unsettleAmt = unsettleAmt.subtract(this.amount);
                    payPlan.set("unsettleamt", unsettleAmt);

                    unlockAmt = unlockAmt.subtract(this.amount);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    this.setPayPlanSubEntry(payPlan);

                    // 判定当前分录是否已经没有退款了
                    if (!this.isRefund()) {
                        payPlan.set("refund", "0");
                    }
                }
            }

            // 计算锁定金额合计和已结算金额合计
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));

        }
        // 全部支付状态判定
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, totalAmountLoc);

        // 判定当前单据是否还有退款或重开
        if (!this.isRefundOrRenote()) {
            payBill.set("refundornote", "0");
        }
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[] { payBill });
        return null;
    }

    /**
     * 执行追回的校验
     */
    private String checkInvokeReback(DynamicObject payBill) {
        // Dry run of chargeback using the amount key: lockedamt minus amount and unlockamt plus
        // amount go to GLPayBillExcessVerify with settled and unsettled as read; nothing is saved.
        log.info("薪酬发放单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始校验：" + operate);
        String opResult = null;
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : this.paramList) {
                this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
                this.targetEntryId = (Long) paramMap.get("targetentrypk");
                this.amount = (BigDecimal) paramMap.get("amount");
                if (this.hasWritedBack()) {
                    log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
                    continue;
                }

                if (entryId.equals(this.sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Example: lockedamt 100 and unlockamt 0 with amount 200 are tested as -100
                    // and 200.
                    lockedAmt = lockedAmt.subtract(this.amount);
                    unlockAmt = unlockAmt.add(this.amount);
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    // The first failing entry's message is returned and later maps are not
                    // examined.
                    if (opResult != null) {
                        return opResult;
                    }
                }
            }

        }
        return null;
    }

    /**
     * 写入反写记录子分录，并将被当前操作抵消的旧记录标记为墓碑数据
     */
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        // 取付款计划的反写记录子分录
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // Must run after targetEntity, targetId, targetEntryId, operate and amount are set for the
        // map being applied, because both the pairing test and the new record read them.
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();

        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            // Records are never removed, only marked with tombstone "1", so hasWritedBack and the
            // isRefund/isRenote queries stop counting them while the history stays on the entry.
            if (this.isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"), dynObj.getString("operate"), dynObj.getBigDecimal("amount"))) {
                dynObj.set("tombstone", "1");// 墓碑数据标识，1代表是墓碑数据
            }
        }

        // addNew appends the live record for this request; it is added after the scan, so it is
        // never tested against itself.
        DynamicObject dynObj = payPlanSubEntry.addNew();
        dynObj.set("targetentity", this.targetEntity);
        dynObj.set("targetid", this.targetId);
        dynObj.set("targetentryid", this.targetEntryId);
        dynObj.set("operate", this.operate);
        // writebacktime is the server time when the record is built, not when the bill is saved.
        dynObj.set("writebacktime", new Date());
        dynObj.set("amount", this.amount);
        dynObj.set("tombstone", this.tombstone);
    }

    /**
     * 根据传入的参数校验是否需要进行逻辑删除
     *
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate, BigDecimal amount) {
        // Only a record of the same target entity, target id and target entry can be cancelled,
        // and the amount argument takes no part in the decision. this.targetEntity is
        // dereferenced, so a first map without targetentity throws NullPointerException here.
        boolean firstCompare = this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId) && this.targetEntryId.equals(targetEntryid);
        if (firstCompare) {
            // Example: a cancel-pay for target entry 5 tombstones an earlier pay record of entry
            // 5, and a later pay tombstones that cancel-pay record in turn.
            if (WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate) && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                return true;
            }
            if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                return true;
            }
            // save and submit are compared as literal strings rather than enum values, and only a
            // pay cancels them.
            if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "save".equals(operate)) {
                return true;
            }
            if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "submit".equals(operate)) {
                return true;
            }
            if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                return true;
            }
            if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate) && WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                return true;
            }
            if (WriteBackOperateEnum.RENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                return true;
            }
            // The last pairing is returned directly; any other combination, including two records
            // with the same operate, gives false, so a second renote leaves the first one live.
            return WriteBackOperateEnum.REFUND.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate);
        }

        return false;
    }

    /**
     * Turns a save result into an OperationResult: a non-empty array yields a success message
     * naming operate, while a null or empty array yields a failure tagged with sourceEntity and
     * the fi.fr.GLPayBillWriteBack_3 code.
     */
    private OperationResult afterSaveData(Object[] saveResult) {
        if (saveResult != null && saveResult.length > 0) {
            return OperationResultHelper.buildSuccessOpResult(String.format(ResManager.loadKDString("operate: %s，反写执行成功", "GLPayBillWriteBackTask_3", "shkd-fi-fr-business"), operate));
        } else {
            String msg = String.format(ResManager.loadKDString("operate: %s，反写执行失败", "GLPayBillWriteBackTask_4", "shkd-fi-fr-business"), operate);
            return OperationResultHelper.buildFailedOpResult(sourceEntity, "fi.fr.GLPayBillWriteBack_3", msg);
        }
    }
}
