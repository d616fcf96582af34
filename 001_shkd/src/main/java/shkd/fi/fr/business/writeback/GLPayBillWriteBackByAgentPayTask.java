/*
 * Writes the rows of one target bill back onto the payment plan entries of their source bills
 * (entity shkd_er_salarygrant), moving amounts between the locked, settled, unsettled and
 * "unlockamt" fields according to the requested operation. writeBackPayPlan parses the parameter
 * map, then for each target row takes a distributed lock on that row's source bill, reloads the
 * bill and hands it to the invoke method chosen by the operate value. Each invoke method matches
 * target rows to plan entries, skips rows already recorded (hasWritedBack), adjusts the amounts,
 * and calls the shared status helpers. It then records the write in the entry's payplanwriteback
 * sub-entry through setPayPlanSubEntry, saves the bill and turns the save result into an
 * OperationResult via afterSaveData. Per-row values travel between these methods through instance
 * fields, so each one must be set before the helpers that read them are called.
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

public class GLPayBillWriteBackByAgentPayTask {

	private static final Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayTask.class);

	/**
	 * Set by the constructor and read only by parseParams, which expects "info" as an Object[]
	 * holding the target bill at index 0 and "operate" as a String.
	 */
	private Map<String, Object> param = null;

	private Object[] info = null;

	/**
	 * Rows of the target bill's "entry" collection; each row supplies sourcebillid, sourceentryid
	 * and the amounts written back.
	 */
	private DynamicObjectCollection infoEntry = null;

	/**
	 * Taken from the target's sourcebilltype field; used here only as the entity name of a failed
	 * save result in afterSaveData.
	 */
	private String sourceEntity = null;

	/**
	 * Bill id of the row currently handled by writeBackPayPlan; it keys the lock and filters the
	 * hasWritedBack and isRefundOrRenote queries.
	 */
	private Long sourceId = 0L;

	/**
	 * sourceEntryId, targetEntryId and amount are overwritten on every inner-loop pass before
	 * hasWritedBack and setPayPlanSubEntry run, so both read the values of the current target row.
	 */
	private Long sourceEntryId = 0L;

	private String targetEntity = null;

	/**
	 * Primary key of the target bill; stored on every new write-back record and used by the cancel
	 * queries to leave out this target's own records.
	 */
	private Long targetId = 0L;

	private Long targetEntryId = 0L;

	/**
	 * Compared against WriteBackOperateEnum values to choose the branch, and stored on each
	 * write-back record as its operate.
	 */
	private String operate = null;

	private boolean isSuccess = false;

	/**
	 * Holds e_amount for pay, cancel pay and chargeback, and e_refundamt for renote, refund and
	 * their cancels.
	 */
	private BigDecimal amount = BigDecimal.ZERO;

	/**
	 * "0" marks a live write-back record. It is never reassigned in this class, so new records are
	 * always written live and every query here matches live records only.
	 */
	private String tombstone = "0";

	/**
	 * Only stores the map; nothing is parsed until writeBackPayPlan runs.
	 */
	public GLPayBillWriteBackByAgentPayTask(Map<String, Object> param) {
		this.param = param;
	}

	private void parseParams() {
		info = (Object[]) param.get("info");
		operate = (String) param.get("operate");
		// Only element 0 of info is read. A missing "info" key leaves info null, and this index
		// then throws a NullPointerException.
		DynamicObject infoDyo = (DynamicObject) info[0];
		this.infoEntry = infoDyo.getDynamicObjectCollection("entry");
		this.sourceEntity = (String) infoDyo.get("sourcebilltype");
		// The target's entity type name is stored on each record and compared in isNeedRemove, so
		// records from different target entities never cancel each other.
		this.targetEntity = infoDyo.getDataEntityType().getName();
		this.targetId = (Long) infoDyo.getPkValue();
	}

	/**
	 * 代发工资单回写
	 */
	public OperationResult writeBackPayPlan() {

		// Parsing on every call refreshes the target fields from the current map before any row is
		// handled.
		parseParams();
		// Overwritten for each row, so only the last row's result is returned; it stays null when
		// the entry is empty or operate matches none of the branches.
		OperationResult opResult = null;
		for (DynamicObject row : this.infoEntry) {
			this.sourceId = (Long) row.get("sourcebillid");
			// This first load only checks that the source bill exists; the bill that is changed
			// and saved is loaded again under the lock.
			DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId,
					"shkd_er_salarygrant");
			if (payBill == null) {

				// Returning here stops the loop; bills of earlier rows have already been saved by
				// their invoke call and are not reverted.
				opResult = OperationResultHelper.buildFailedOpResult("shkd_er_salarygrant",
						"fi.fr.GLPayBillWriteBackByAgentPayBill_2",
						ResManager.loadResFormat("源单数据不存在", "GLPayBillWriteBackTask_2",
								"shkd-fi-fr-business", new Object[0]));
				return opResult;
			}
			// 发放
			if (WriteBackOperateEnum.PAY.getValue().equals(this.operate)) {
				// The lock is closed when the block ends, whether or not the operation threw.
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					// Reloaded under the lock, so it holds what a write-back that held the lock
					// before saved.
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokePaySuccess(payBill);
				}

			}
			// 作废发放
			else if (WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeCancelPay(payBill);
				}

			}
			else if (WriteBackOperateEnum.RENOTE.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeRenote(payBill);
				}

			}
			// 退款
			else if (WriteBackOperateEnum.REFUND.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeRefund(payBill);
				}

			}
			else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeCancelRenote(payBill);
				}

			}
			// 作废退款
			else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeCancelRefund(payBill);
				}

			}
			else if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(this.operate)) {
				try (DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + this.sourceId,
						"反写薪酬发放单：" + this.sourceId)) {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
					opResult = invokeReback(payBill);
				}

			}
		}
		return opResult;
	}

	/**
	 * 反写发放
	 */
	private OperationResult invokePaySuccess(DynamicObject payBill) {
		// Pay moves e_amount from locked to settled and lowers unsettled by the same amount.
		// Example: locked 100, settled 0, unsettled 100 and a row amount of 60 give locked 40,
		// settled 60, unsettled 40.
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		// The bill total is compared later with the summed settled and locked amounts to set the
		// bill's pay status.
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {

			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			// Every target row is tested against every plan entry; rows that belong to other
			// entries or other bills fail the id comparison below.
			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.amount = (BigDecimal) row.get("e_amount");

				// The check runs for every info row before that row's entry id is compared. A row
				// already written back is skipped; the other rows are still written back and saved.
				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					lockedAmt = lockedAmt.subtract(this.amount);
					payPlan.set("lockedamt", lockedAmt);

					settledAmt = settledAmt.add(this.amount);
					payPlan.set("settledamt", settledAmt);
					payPlan.set("unsettleamt", unsettleAmt.subtract(this.amount));
					// The helper gets the updated locked and settled values; unlockAmt is passed
					// unchanged because pay does not touch it.
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					// Recorded only after the amounts change, so the stored record's amount
					// matches what was applied.
					setPayPlanSubEntry(payPlan);
				}
			}

			// The sums cover every plan entry, changed or not, so the bill status reflects the
			// whole bill rather than only the matched entries.
			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		// One save per call covers all entries changed on this bill; afterSaveData turns the
		// returned array into the result.
		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * 反写作废发放，金额进行回冲
	 */
	private OperationResult invokeCancelPay(DynamicObject payBill) {
		// Reverses pay. Example: locked 40, settled 60, unsettled 40 and an amount of 60 return to
		// locked 100, settled 0, unsettled 100.
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();

			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.amount = (BigDecimal) row.get("e_amount");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Locked is increased, not "unlockamt", so the cancelled amount counts as
					// locked again.
					lockedAmt = lockedAmt.add(this.amount);
					payPlan.set("lockedamt", lockedAmt);

					settledAmt = settledAmt.subtract(this.amount);
					payPlan.set("settledamt", settledAmt);
					payPlan.set("unsettleamt", unsettleAmt.add(this.amount));
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
				}
			}

			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * Renote uses e_refundamt rather than e_amount. It takes that amount out of settled and adds
	 * it to unsettled and to the "unlockamt" field. Locked is untouched. The entry is flagged
	 * renote "1" and the bill refundornote "1".
	 */
	private OperationResult invokeRenote(DynamicObject payBill) {
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {

			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.isSuccess = (Boolean) row.get("e_issuccess");
				this.amount = (BigDecimal) row.get("e_refundamt");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Example: settled 100, unsettled 0, "unlockamt" 0 and a refund amount of 30
					// give settled 70, unsettled 30, "unlockamt" 30.
					settledAmt = settledAmt.subtract(this.amount);
					payPlan.set("settledamt", settledAmt);
					unsettleAmt = unsettleAmt.add(this.amount);
					payPlan.set("unsettleamt", unsettleAmt);
					unlockAmt = unlockAmt.add(this.amount);
					payPlan.set("unlockamt", unlockAmt);
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
					// The flag is set after the record is added; only this method sets renote to
					// "1".
					payPlan.set("renote", "1");
				}
			}
			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);
		// Set unconditionally, even when no target row matched an entry of this bill.
		payBill.set("refundornote", "1");
		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * Chargeback takes e_amount out of locked and adds it to the "unlockamt" field. Settled and
	 * unsettled stay as they are. The entry records the flag reback "1" and the row's e_refunddes
	 * as its description.
	 */
	private OperationResult invokeReback(DynamicObject payBill) {
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();

			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.isSuccess = (Boolean) row.get("e_issuccess");
				this.amount = (BigDecimal) row.get("e_amount");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Example: locked 100, "unlockamt" 0 and an amount of 25 give locked 75 and
					// "unlockamt" 25, with settled unchanged.
					lockedAmt = lockedAmt.subtract(this.amount);
					payPlan.set("lockedamt", lockedAmt);
					unlockAmt = unlockAmt.add(this.amount);
					payPlan.set("unlockamt", unlockAmt);
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
					payPlan.set("reback", "1");
					// If several target rows match one entry, the last matching row's e_refunddes
					// is the one kept.
					payPlan.set("rebackdesc", row.get("e_refunddes"));
				}
			}

			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * 反写退款
	 */
	private OperationResult invokeRefund(DynamicObject payBill) {
		// Same arithmetic as renote on e_refundamt, but the entry is flagged refund "1" instead of
		// renote.
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {

			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();

			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.amount = (BigDecimal) row.get("e_refundamt");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Example: settled 100 and a refund of 40 give settled 60; unsettled and
					// "unlockamt" each rise by 40.
					settledAmt = settledAmt.subtract(this.amount);
					payPlan.set("settledamt", settledAmt);

					unsettleAmt = unsettleAmt.add(this.amount);
					payPlan.set("unsettleamt", unsettleAmt);
					unlockAmt = unlockAmt.add(this.amount);
					payPlan.set("unlockamt", unlockAmt);
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
					payPlan.set("refund", "1");
				}
			}

			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		// Like renote, refund sets the bill flag whether or not an entry matched.
		payBill.set("refundornote", "1");
		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * Inverse of renote. e_refundamt goes back into settled and comes out of unsettled and
	 * "unlockamt". The renote flag is cleared only when no live renote record remains.
	 */
	private OperationResult invokeCancelRenote(DynamicObject payBill) {
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");

		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();

			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.amount = (BigDecimal) row.get("e_refundamt");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Example: settled 70, unsettled 30, "unlockamt" 30 and a refund amount of 30
					// return to settled 100, unsettled 0, "unlockamt" 0.
					settledAmt = settledAmt.add(this.amount);
					payPlan.set("settledamt", settledAmt);
					unsettleAmt = unsettleAmt.subtract(this.amount);
					payPlan.set("unsettleamt", unsettleAmt);
					unlockAmt = unlockAmt.subtract(this.amount);
					payPlan.set("unlockamt", unlockAmt);
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
					// isRenote reads stored data and leaves out this target's records, so the flag
					// is cleared only when no other target still holds a live renote record on
					// this entry.
					if (!isRenote()) {
						payPlan.set("renote", "0");
					}
				}
			}

			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		// Checked once per bill after all entries are processed; the flag stays "1" while any
		// other target's live refund or renote record exists on the bill.
		if (!isRefundOrRenote()) {
			payBill.set("refundornote", "0");
		}
		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	/**
	 * 作废退款
	 */
	private OperationResult invokeCancelRefund(DynamicObject payBill) {
		// Inverse of refund, using e_refundamt and the same three fields as invokeCancelRenote.
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		BigDecimal settledAmtSum = BigDecimal.ZERO;
		BigDecimal lockedAmtSum = BigDecimal.ZERO;
		BigDecimal totalAmountLoc = payBill.getBigDecimal("totalamount");
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (DynamicObject row : this.infoEntry) {

				this.sourceEntryId = (Long) row.get("sourceentryid");

				this.targetEntryId = (Long) row.getPkValue();

				this.amount = (BigDecimal) row.get("e_refundamt");

				if (hasWritedBack()) {
					continue;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Example: settled 60 and a cancelled refund of 40 give settled 100; unsettled
					// and "unlockamt" each fall by 40.
					settledAmt = settledAmt.add(this.amount);
					payPlan.set("settledamt", settledAmt);
					unsettleAmt = unsettleAmt.subtract(this.amount);
					payPlan.set("unsettleamt", unsettleAmt);
					unlockAmt = unlockAmt.subtract(this.amount);
					payPlan.set("unlockamt", unlockAmt);
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt,
							unlockAmt, settledAmt);

					setPayPlanSubEntry(payPlan);
					// The refund flag is cleared only when no other target still holds a live
					// refund record on this entry.
					if (!isRefund()) {
						payPlan.set("refund", "0");
					}
				}
			}

			lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}

		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum,
				totalAmountLoc);

		if (!isRefundOrRenote()) {
			payBill.set("refundornote", "0");
		}
		return afterSaveData(SaveServiceHelper.save(new DynamicObject[]{payBill}));
	}

	// Tombstones write-back records reversed by the current operation, then records this one
	private void setPayPlanSubEntry(DynamicObject payPlan) {
		// Reads targetEntity, targetId, targetEntryId, operate and amount from the fields, so it
		// must be called after the current row's values are set.
		DynamicObjectCollection payPlanSubEntry = payPlan
				.getDynamicObjectCollection("payplanwriteback");

		// Tombstoning runs before the new record is added, so this loop only sees earlier records.
		for (DynamicObject dynObj : payPlanSubEntry) {
			if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"),
					dynObj.getLong("targetentryid"), dynObj.getString("operate"))) {
				dynObj.set("tombstone", "1");
			}
		}
		// The new record holds exactly the values hasWritedBack filters on, which is how a
		// repeated write for the same target row is later found and skipped.
		DynamicObject dynObj = payPlanSubEntry.addNew();
		dynObj.set("targetentity", this.targetEntity);
		dynObj.set("targetid", this.targetId);
		dynObj.set("targetentryid", this.targetEntryId);
		dynObj.set("operate", this.operate);
		// Records when the write-back happened; nothing in this class reads it.
		dynObj.set("writebacktime", new Date());

		dynObj.set("amount", this.amount);
		// Always "0", so every new record starts live.
		dynObj.set("tombstone", this.tombstone);
	}

	/**
	 * Decides whether an earlier record is tombstoned by the current operation. It requires the
	 * same target entity, bill and row, and then an operation pair in which the current operation
	 * undoes or replaces the earlier one.
	 */
	private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid,
								 String operate) {
		// Anything recorded for a different target row is kept live, whatever its operation.
		boolean firstCompare = (this.targetEntity.equals(targetEntity))
				&& (this.targetId.equals(targetId)) && (this.targetEntryId.equals(targetEntryid));
		if (!firstCompare) {
			return false;
		}
		// Example: cancelling a pay tombstones the earlier pay record of the same target row, and
		// a later pay tombstones that cancel record in turn.
		if ((WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.PAY.getValue().equals(operate))) {
			return true;
		}
		if ((WriteBackOperateEnum.PAY.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
			return true;
		}
		// A pay also tombstones any earlier "save" or "submit" record of the same target row.
		if (((WriteBackOperateEnum.PAY.getValue().equals(this.operate)) && ("save".equals(operate)))
				|| ((WriteBackOperateEnum.PAY.getValue().equals(this.operate))
				&& ("submit".equals(operate)))) {
			return true;
		}
		// The remaining pairs apply the same rule to renote and refund and to their cancels, in
		// both directions.
		if ((WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.RENOTE.getValue().equals(operate))) {
			return true;
		}
		if ((WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.REFUND.getValue().equals(operate))) {
			return true;
		}

		if ((WriteBackOperateEnum.RENOTE.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate))) {
			return true;
		}
		if ((WriteBackOperateEnum.REFUND.getValue().equals(this.operate))
				&& (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate))) {
			return true;
		}
		return false;
	}

	/**
	 * True when the bill already has a live record with the same target entity, bill, row, operate
	 * and amount. The query reads stored data, so records added in memory during this call are not
	 * seen.
	 */
	private boolean hasWritedBack() {
		QFilter idFil = new QFilter("id", "=", this.sourceId);
		QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=",
				this.targetEntity);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
		QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=",
				this.targetEntryId);
		QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", this.operate);
		// Because amount is part of the match, the same target row written again with a different
		// amount is not treated as already written back.
		QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", this.amount);
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=",
				this.tombstone);
		return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[]{idFil, targetEntityFil,
				targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
	}

	/**
	 * True while the bill has an untombstoned refund or renote write-back record of another target
	 * bill. Both cancel methods call it after this bill's records have been tombstoned in memory;
	 * the query reads stored data, where they are still live until the save, so they are left out.
	 */
	private boolean isRefundOrRenote() {
		QFilter idFil = new QFilter("id", "=", this.sourceId);
		List<String> operateList = new LinkedList<>();
		operateList.add("refund");
		operateList.add("renote");
		QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=",
				this.tombstone);
		// Records of the current target are left out so its own, still-unsaved tombstoning does
		// not keep the flag set.
		QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
		return QueryServiceHelper.exists("shkd_er_salarygrant",
				new QFilter[]{idFil, operateFil, tombstoneFil, otherTargetFil});
	}

	/**
	 * Same query for the current entry's renote records. invokeCancelRenote uses it to decide
	 * whether the entry's renote flag goes back to "0".
	 */
	private boolean isRenote() {
		// Filters by plan entry id alone; no bill id filter is added.
		QFilter idFil = new QFilter("paymentplan.id", "=", this.sourceEntryId);
		QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", "renote");
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=",
				this.tombstone);
		QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
		return QueryServiceHelper.exists("shkd_er_salarygrant",
				new QFilter[]{idFil, operateFil, tombstoneFil, otherTargetFil});
	}

	/**
	 * Same query for the current entry's refund records. invokeCancelRefund uses it to decide
	 * whether the entry's refund flag goes back to "0".
	 */
	private boolean isRefund() {
		QFilter idFil = new QFilter("paymentplan.id", "=", this.sourceEntryId);
		QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", "refund");
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=",
				this.tombstone);
		QFilter otherTargetFil = new QFilter("paymentplan.payplanwriteback.targetid", "<>", this.targetId);
		return QueryServiceHelper.exists("shkd_er_salarygrant",
				new QFilter[]{idFil, operateFil, tombstoneFil, otherTargetFil});
	}

	/**
	 * A non-null, non-empty array from the save counts as success. Anything else gives a failed
	 * result under sourceEntity; in both cases the message includes the operate value.
	 */
	private OperationResult afterSaveData(Object[] saveResult) {
		OperationResult opResult;
		if ((saveResult != null) && (saveResult.length > 0)) {
			opResult = OperationResultHelper
					.buildSuccessOpResult(String.format(ResManager.loadKDString("operate: %s，反写执行成功",
							"GLPayBillWriteBackTask_3", "shkd-fi-fr-business", new Object[0]), this.operate));
		} else {
			String msg = String.format(ResManager.loadKDString("operate: %s，反写执行失败",
					"GLPayBillWriteBackTask_4", "shkd-fi-fr-business", new Object[0]), this.operate);

			opResult = OperationResultHelper.buildFailedOpResult(this.sourceEntity,
					"fi.fr.GLPayBillWriteBack_3", msg);
		}
		return opResult;
	}
}
