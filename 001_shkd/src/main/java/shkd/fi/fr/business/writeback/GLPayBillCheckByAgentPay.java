/*
 * Validates the rows of an agent-pay document against the salary grant bill they came from, before
 * save or submit. parseParams takes the first object of the "info" array and reads the source bill
 * id from its first entry row and the target bill id from its own key. check then locks on the
 * source bill id and runs checkAmount. checkAmount runs the agent-pay status check, then for each
 * payment plan entry replays the document rows that point at it, reversing live earlier
 * write-backs and applying each e_amount before GLPayBillExcessVerifyByAgentPay judges the totals.
 * hasWritedBack reads the per-row fields that the loop sets just before calling it.
 */
package shkd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;

/**
 * @description: 薪资单元薪酬单回写操作校验（代发）
 */
public class GLPayBillCheckByAgentPay {
	private static final Log log = LogFactory.getLog(GLPayBillCheckByAgentPay.class);

	// 操作参数
	private Map<String, Object> param = null;
	// 薪资发放单ID
	private Long sourceId = 0L;
	// 薪资发放单分录行ID
	private Long sourceEntryId = 0L;
	// 当前操作参数
	private Object[] info = null;
	private DynamicObjectCollection infoEntry = null;
	// 每条回写记录对应的目标单据ID
	private Long targetId = 0L;
	// 每条回写记录对应的目标单据分录ID
	private Long targetEntryId = 0L;
	// 操作类型，回写时传入
	private String operate = null;
	// 金额，回写时传入
	private BigDecimal amount = BigDecimal.ZERO;

	/**
	 * Parsing waits until check; the row fields are overwritten for each document row, so one
	 * instance is not meant to serve concurrent checks.
	 */
	public GLPayBillCheckByAgentPay(Map<String, Object> param) {
		this.param = param;
	}

	/**
	 * 解析操作参数
	 */
	private void parseParams() {
		info = (Object[]) param.get("info");
		operate = (String) param.get("operate");
		// Only info[0] is read; an empty array or an empty entry collection makes the index
		// lookups throw.
		DynamicObject infoDyo = (DynamicObject) info[0];
		DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
		infoEntry = entry;
		DynamicObject row0 = entry.get(0);
		// The first row's sourcebillid stands for every row, so all rows are checked against that
		// one salary grant bill.
		sourceId = (Long) row0.get("sourcebillid");
		// The document's own key is the target bill id, matched against targetid in earlier
		// write-back records.
		targetId = (Long) infoDyo.getPkValue();

	}

	/**
	 * 入口方法：校验操作参数
	 * @return 校验失败信息，通过时为null
	 */
	public String check() {
		// 校验结果
		String opResult = null;
		// 解析参数
		parseParams();

		// 获取并校验薪资发放单
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "shkd_er_salarygrant");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。",
					"GLPayBillCheckByAgentPay_1", "shkd-fi-fr-business", new Object[0]);
			return opResult;
		}
		// 分布式锁
		if ("save".equals(operate) || "submit".equals(operate)) {
			// The key holds only the source bill id, so concurrent checks on the same salary grant
			// bill run one at a time; try-with-resources releases the lock on every exit.
			try (DLock dLock = DLock.create("shkd.fi.fr." + "GLPayBill" + ".writeBack.id." + this.sourceId,
					"校验薪资发放单：" + this.sourceId)) {
				dLock.lock();
				// 核验金额
				opResult = checkAmount(payBill);
			}
		}
		// For operations other than save and submit, only the bill lookup is done and null is
		// returned.
		return opResult;
	}

	/**
	 * 校验分录金额合计
	 * @param payBill 薪资发放单
	 * @return 校验失败信息，通过时为null
	 */
	private String checkAmount(DynamicObject payBill) {
		String opResult = null;
		// 薪资发放单分录
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		// 校验薪资发放单状态
		opResult = GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDocByAgentPay(payBill, sourceId, operate);
		if (opResult != null) {
            return opResult;
        }

		int len = payPlanEntry.size();
		// Each entry is paired with every document row, and each pair runs one hasWritedBack query
		// against the database.
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			// Rows for the same entry add up: each row starts from the amounts the rows before it left.
			BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
			BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
			Iterator<DynamicObject> rowIterator = infoEntry.iterator();
			// 查看匹配的分录，计算锁定金额、解锁金额
			while (rowIterator.hasNext()) {
				DynamicObject row = rowIterator.next();
				this.sourceEntryId = (Long) row.get("sourceentryid");
				// The document row's own key is the target row id, so reversal and duplicate
				// checks are per document row.
				this.targetEntryId = (Long) row.getPkValue();
				// The cast requires e_amount to hold a BigDecimal; a null amount fails later in
				// the query or in the arithmetic.
				this.amount = (BigDecimal) row.get("e_amount");
				// 校验是否重复回写，若重复回写跳过该行
				// An exact earlier write-back skips only its own row; the other rows are still checked.
				if (hasWritedBack()){
                    continue;
                }
				// Rows pointing at other entries are left for the loop pass that reaches their own
				// entry.
				if (entryId.equals(sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					// 已实发金额
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					// 未实发金额
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
					// 回写记录子分录
					DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");

					if (payPlanSubEntry.size() > 0) {
						Iterator<DynamicObject> it = payPlanSubEntry.iterator();
						while (it.hasNext()) {
							DynamicObject dynObj = it.next();
							// Only live records (tombstone "false") with the same target document,
							// the same target row and an operate of save, submit or cancel-pay are
							// reversed.
							if (("save".equals(dynObj.getString("operate")) && this.targetId.equals(dynObj.getLong("targetid"))
									&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))&& dynObj.getString("tombstone").equals("false"))
									|| ("submit".equals(dynObj.getString("operate")) && this.targetId.equals(dynObj.getLong("targetid"))
									&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))&& dynObj.getString("tombstone").equals("false"))
									|| (WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate")) && this.targetId.equals(dynObj.getLong("targetid"))
									&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))&& dynObj.getString("tombstone").equals("false"))) {
								// 已有对应回写记录时，先冲回上次回写金额：解锁金额加回，锁定金额减去
								BigDecimal lastAmount = dynObj.getBigDecimal("amount");
								unlockAmt = unlockAmt.add(lastAmount);
								lockedAmt = lockedAmt.subtract(lastAmount);
							}
						}
					}
					// 解锁金额减回写金额，锁定金额加回写金额
					unlockAmt = unlockAmt.subtract(this.amount);
					lockedAmt = lockedAmt.add(this.amount);
					// The judge sees the amounts as they would stand after this row; its first
					// non-null message stops the whole check.
					opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
					if (opResult != null) {
                        return opResult;
                    }
				}
			}
		}
		return null;
	}

	/**
	 * 校验是否重复回写
	 * @return 已存在相同回写记录时为true
	 */
	private boolean hasWritedBack() {
		// Only the bill id is filtered, not sourceEntryId, so a matching record under any entry of
		// the bill counts.
		QFilter idFil = new QFilter("id", "=", this.sourceId);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
		QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", this.targetEntryId);
		QFilter operateFil;
		QFilter amountFil;
		// For save and submit, an earlier save, submit or cancel-pay record counts as the same
		// write-back; any other operate must match exactly.
		if ("save".equals(operate) || "submit".equals(operate)) {
			List<String> operateList = new LinkedList<>();
			operateList.add("save");
			operateList.add("submit");
			operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
		} else {
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
		}
		// A changed amount is not a duplicate, so it is reversed and reapplied in checkAmount.
		amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
		// Only a live record counts, as in the write-back: a tombstoned one was reversed.
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", "0");
		return QueryServiceHelper.exists("shkd_er_salarygrant",
				new QFilter[] { idFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil });

	}

}
