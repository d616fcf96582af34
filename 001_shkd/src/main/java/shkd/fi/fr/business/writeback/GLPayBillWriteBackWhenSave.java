/*
 * Writes amounts from downstream bills back into the payment plan entries of the source bill
 * stored under entity shkd_er_salarygrant. The caller passes a list of parameter maps. writeBack
 * takes the target entity from the first map. For each map it loads the source bill, locks on its
 * id, reloads the bill and runs either the save/submit path or the delete path. Both paths check
 * every plan entry against every map and skip maps already recorded. They move the map's amount
 * between the entry's unlocked and locked fields, record the operation in the entry's write-back
 * sub-entry, recompute entry and bill pay status, and save the bill once. The per-map values live
 * in instance fields shared by all the private methods, so each helper reads whatever map values
 * were set last.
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
 * Every write-back overwrites the instance fields below, so one instance should serve only one
 * writeBack call at a time.
 */
public class GLPayBillWriteBackWhenSave {

	/**
	 * 使用静态final变量，表示log，用于记录该类日志
	 */
	private static final Log log = LogFactory.getLog(GLPayBillWriteBackWhenSave.class); // 定义log

	/**
	 * Each map supplies sourcepk, targetpk, operate, sourceentrypk, targetentrypk and amount; the
	 * first map also supplies sourceentity and targetentity.
	 */
	private List<Map<String, Object>> paramList = null;
	/**
	 * Read only by afterSaveData, for the failure result.
	 */
	private String sourceEntity = null;
	/**
	 * 源单数据主表id
	 */
	private Long sourceId = 0L;
	/**
	 * 源单数据明细id
	 */
	private Long sourceEntryId = 0L;
	/**
	 * 目标单数据实体编码
	 */
	private String targetEntity = null;
	/**
	 * 目标单数据主表id
	 */
	private Long targetId = 0L;
	/**
	 * 目标单数据明细id
	 */
	private Long targetEntryId = 0L;
	/**
	 * 目标单操作标志
	 */
	private String operate  = null;
	/**
	 * 金额
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	/**
	 * 逻辑删除
	 */
	private String tombstone = "0"; //0-未删除;1-已删除

	/**
	 * The list is stored as given and read again by every path, so it must not change during
	 * writeBack.
	 */
	public GLPayBillWriteBackWhenSave(List<Map<String, Object>> paramList) {
		this.paramList = paramList;
	}
	
	/**
	 * Only the first map is read here: an empty list fails with IndexOutOfBoundsException, and its
	 * targetentity is used for every map.
	 */
	private void parseParams() {
		Map<String, Object> paramMap = paramList.get(0);
		sourceEntity = (String)paramMap.get("sourceentity");
		sourceId = (Long)paramMap.get("sourcepk");
		targetEntity = (String)paramMap.get("targetentity");
	}

	public String writeBack() {
		parseParams();

		String opResult = null;
		Iterator<Map<String, Object>> paramIterator = paramList.iterator();
		while(paramIterator.hasNext()) {
			Map<String, Object> paramMap = paramIterator.next();
			// sourceId is reset for each map, so maps may point at different bills; each bill is
			// loaded and locked on its own.
			sourceId = (Long)paramMap.get("sourcepk");
			targetId = (Long)paramMap.get("targetpk");
			operate = (String)paramMap.get("operate");
			
			// This first load only checks that the bill exists; the copy that gets changed is
			// reloaded under the lock.
			DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "shkd_er_salarygrant");
			if(payBill == null) {
				opResult = ResManager.loadKDString("源单数据不存在", "GLPayBillWriteBackTask_2", "shkd-fi-fr-business", new Object[0]);
				// Returns at the first missing bill, so later maps are not processed while bills
				// of earlier maps are already saved.
				return opResult;
			}
			
			// Any operate other than save, submit or delete takes no lock and changes nothing.
			if("save".equals(operate) || "submit".equals(operate)) {
				// The lock key holds the bill id, so write-backs to the same bill run one after
				// another, while different bills do not block each other.
				DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId);
				try {
					dLock.lock();
					// Reloaded under the lock, so it holds what a write-back that held the lock before saved.
					payBill = BusinessDataServiceHelper.loadSingle(sourceId, "shkd_er_salarygrant");
					opResult = changeStatus(payBill);
				} finally {
					dLock.close();
				}
			} else if("delete".equals(operate)) {
				DLock dLock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id." + sourceId, "反写薪酬发放单：" + sourceId);
				try {
					dLock.lock();
					payBill = BusinessDataServiceHelper.loadSingle(sourceId, "shkd_er_salarygrant");
					opResult = changeStatusWhenDelete(payBill);
				} finally {
					dLock.close();
				}
			}
		}
						
		// Both change methods return null, so a run that finds every bill returns null.
		return opResult;
	}

	private String changeStatus(DynamicObject payBill) {
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		BigDecimal l_settledAmtSum = BigDecimal.ZERO;
		BigDecimal l_lockedAmtSum = BigDecimal.ZERO;
		BigDecimal l_totalAmountLoc = payBill.getBigDecimal("totalamount");	
		// Every plan entry, matched or not, adds its locked and settled amounts to the bill totals
		// after the inner loop, so the bill status reflects all entries.
		for(int i = 0, len = payPlanEntry.size(); i < len; i++){			
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();			
			// The inner loop reads entry id and amount from each map, while targetId and operate
			// keep the values writeBack set for the current outer map; the duplicate query runs
			// once per entry and map pair.
			Iterator<Map<String, Object>> paramIterator = paramList.iterator();
			while(paramIterator.hasNext()) {
				Map<String, Object> paramMap = paramIterator.next();
				sourceEntryId = (Long)paramMap.get("sourceentrypk");
				targetEntryId = (Long)paramMap.get("targetentrypk");
				amount = (BigDecimal)paramMap.get("amount");

				// A parameter map that was already written back is skipped; the other maps are
				// still written back and the bill is saved below.
				if (hasWritedBack()){
					log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
					continue;
				}
				
				// Only the entry whose pk equals the map's sourceentrypk is changed.
				if (entryId.equals(sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal l_lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal l_unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal l_settledAmt = payPlan.getBigDecimal("settledamt");
					
					//1、撤销操作重新赋值
					DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
					if(payPlanSubEntry.size() > 0) {
						Iterator<DynamicObject> it = payPlanSubEntry.iterator();
						while(it.hasNext()) {
							DynamicObject dynObj = it.next();
							// A row counts as a previous write-back when it belongs to the same
							// target bill and entry, was written by save, submit or cancel-pay,
							// and its tombstone reads "false".
							if(("save".equals(dynObj.getString("operate")) && targetId.equals(dynObj.getLong("targetid")) && targetEntryId.equals(dynObj.getLong("targetentryid")) && dynObj.getString("tombstone").equals("false")) || 
									("submit".equals(dynObj.getString("operate")) && targetId.equals(dynObj.getLong("targetid")) && targetEntryId.equals(dynObj.getLong("targetentryid")) && dynObj.getString("tombstone").equals("false")) || 
									(WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate")) && targetId.equals(dynObj.getLong("targetid")) && targetEntryId.equals(dynObj.getLong("targetentryid")) && dynObj.getString("tombstone").equals("false"))) {
								BigDecimal lastAmount = dynObj.getBigDecimal("amount");
	
								// Each previous amount is moved back from locked to unlocked
								// before the new amount is applied, so resaving with a new amount
								// replaces the old one instead of adding to it.
								l_unlockAmt = l_unlockAmt.add(lastAmount);
								l_lockedAmt = l_lockedAmt.subtract(lastAmount);
								payPlan.set("unlockamt", l_unlockAmt);
								payPlan.set("lockedamt", l_lockedAmt);
							}
						}
					}
				
					//2、当前次操作重新赋值
					l_unlockAmt = l_unlockAmt.subtract(amount);
					l_lockedAmt = l_lockedAmt.add(amount);
					// Example: locked 100, unlocked 400 and one previous row of 100; the reversal
					// gives locked 0, unlocked 500, and a new amount of 150 leaves locked 150,
					// unlocked 350.
					payPlan.set("unlockamt", l_unlockAmt);
					payPlan.set("lockedamt", l_lockedAmt);
					
					//3、分录已付状态重新赋值
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, l_lockedAmt, l_unlockAmt, l_settledAmt);
					
					//4、更新反写过的数据
					setPayPlanSubEntry(payPlan);
				}
			}

			//b.付款计划锁定金额求和
			l_lockedAmtSum = l_lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			//c.付款计划实付金额求和
			l_settledAmtSum =l_settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}		
		
		//b.单据已付状态变更
		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, l_settledAmtSum, l_lockedAmtSum, l_totalAmountLoc);

		// The bill is saved once, after all entries are processed.
		SaveServiceHelper.save(new DynamicObject[] { payBill });		
		// Returns null, so writeBack reports no message for a bill that was processed.
		return null;
	}
	
	private String changeStatusWhenDelete(DynamicObject payBill) {
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		BigDecimal l_settledAmtSum = BigDecimal.ZERO;
		BigDecimal l_lockedAmtSum = BigDecimal.ZERO;
		BigDecimal l_totalAmountLoc = payBill.getBigDecimal("totalamount");	
		for(int i = 0, len = payPlanEntry.size(); i < len; i++){			
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();			
			Iterator<Map<String, Object>> paramIterator = paramList.iterator();
			while(paramIterator.hasNext()) {
				Map<String, Object> paramMap = paramIterator.next();
				sourceEntryId = (Long)paramMap.get("sourceentrypk");
				targetEntryId = (Long)paramMap.get("targetentrypk");
				amount = (BigDecimal)paramMap.get("amount");

				// Here operate is delete, so the duplicate check matches only earlier delete rows
				// with the same amount.
				if (hasWritedBack()){
					log.info("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。");
					continue;
				}
				
				if (entryId.equals(sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal l_lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal l_unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal l_settledAmt = payPlan.getBigDecimal("settledamt");
					
					//1、当前次操作重新赋值
					l_lockedAmt = l_lockedAmt.subtract(amount);
					l_unlockAmt = l_unlockAmt.add(amount);
					
					// Delete only moves the amount back, without reversing earlier rows: locked
					// 150, unlocked 350 and an amount of 150 give locked 0, unlocked 500.
					payPlan.set("lockedamt", l_lockedAmt);
					payPlan.set("unlockamt", l_unlockAmt);

					//2、分录已付状态重新赋值
					GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, l_lockedAmt, l_unlockAmt, l_settledAmt);
					
					//3、更新反写过的数据
					setPayPlanSubEntry(payPlan);				
				}				
			}
			
			//b.付款计划锁定金额求和
			l_lockedAmtSum = l_lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
			//c.付款计划实付金额求和
			l_settledAmtSum =l_settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
		}		
		
		//b.单据已付状态变更
		GLPayBillPayStatusJudge.billPayStatusJudge(payBill, l_settledAmtSum, l_lockedAmtSum, l_totalAmountLoc);

		// Saved once, after every entry and map has been applied.
		SaveServiceHelper.save(new DynamicObject[] { payBill });
		
		return null;
	}
	
	/**
	 * Superseded rows are marked with tombstone "1" rather than removed, so the sub-entry keeps
	 * its history.
	 */
	private void setPayPlanSubEntry(DynamicObject payPlan) {
		DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
		
		//1、清除分录操作行信息
		Iterator<DynamicObject> it = payPlanSubEntry.iterator();
		while(it.hasNext()) {
			DynamicObject dynObj = it.next();
			
			if(isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"), dynObj.getString("operate"))) {
				dynObj.set("tombstone", "1");
			}
		}

		//2、插入本次操作行信息
		DynamicObject dynObj = payPlanSubEntry.addNew();
		// The new row records the field values of the current map, the current time and tombstone
		// "0", which hasWritedBack later matches.
		dynObj.set("targetentity", targetEntity);
		dynObj.set("targetid", targetId);
		dynObj.set("targetentryid", targetEntryId);
		dynObj.set("operate", operate);
		dynObj.set("writebacktime", new Date());
		dynObj.set("amount", amount);
		dynObj.set("tombstone", tombstone);
	}
	
	private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate) {
		// A row is superseded only if it belongs to the same target entity, bill and entry as the
		// current map.
		boolean firstCompare = this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId) && this.targetEntryId.equals(targetEntryid);
		if(!firstCompare) {
			return false;
		}
		
		if(("save".equals(this.operate) && "save".equals(operate)) || ("save".equals(this.operate) && "submit".equals(operate))) {
			return true;
		}
		
		if(("submit".equals(this.operate) && "save".equals(operate)) || ("submit".equals(this.operate) && "submit".equals(operate))) {
			return true;
		}
		
		if(("save".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) || ("submit".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
			return true;
		}
		
		// A delete supersedes every row of that target entry, whatever operation wrote it.
		if("delete".equals(this.operate)) {
			return true;
		}
		
		// Example: the current operate is save and the row was written by delete; the row keeps
		// its tombstone.
		return false;
	}
	
	/**
	 * Asks the stored bill, not the copy in memory, whether a live row with the same target,
	 * operation group and amount exists, so rows added in this call count only after the save.
	 */
	private boolean hasWritedBack() {
		//1、校验当前分录是否已经执行过相同的反写
		QFilter idFil = new QFilter("id", "=", this.sourceId);
		QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
		QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
		QFilter operateFil;
		// For save and submit, earlier save, submit or cancel-pay rows all match, so a submit
		// after a save with the same amount is skipped.
		if("save".equals(operate) || "submit".equals(operate)) {
			List<String> operateList = new LinkedList<>();
			operateList.add("save");
			operateList.add("submit");
			operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
		} else {
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
		}
		// The amount is part of the match: the same target entry with a different amount is
		// applied again, and the reversal step then replaces the old amount.
		QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
		// Superseded rows carry tombstone "1" and so are excluded.
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
		
		return QueryServiceHelper.exists("shkd_er_salarygrant", new QFilter[] {idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
	}
	
	/**
	 * 根据保存结果构建反写操作结果
	 * @param saveResult 保存结果
	 * @return 反写操作结果对象
	 */
	private OperationResult afterSaveData(Object[] saveResult) {
		if (saveResult != null && saveResult.length > 0) {			
			return OperationResultHelper.buildSuccessOpResult(String.format(ResManager.loadKDString("operate: %s，反写执行成功", "GLPayBillWriteBackTask_3", "shkd-fi-fr-business", new Object[0]), operate));
		} else {
			String msg = String.format(ResManager.loadKDString("operate: %s，反写执行失败", "GLPayBillWriteBackTask_4", "shkd-fi-fr-business", new Object[0]), operate);
			// The failure result carries the entity from the first map and whatever operate value
			// the field holds at the call.
			return OperationResultHelper.buildFailedOpResult(sourceEntity, "fi.fr.GLPayBillWriteBackWhenSave_3", msg);
		}
	}
}
