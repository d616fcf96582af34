// Stand-in for the host platform: pay-status rules of the salary-grant payment bill.
package kd.fi.fr.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class GLPayBillPayStatusJudge {
    public static String GLPayBillStatusVerifyUpDoc(DynamicObject payBill, Long sourceId, String operate) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String GLPayBillStatusVerifyUpDocByAgentPay(DynamicObject payBill, Long sourceId, String operate) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String GLPayBillExcessVerify(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String GLPayBillExcessVerifyByAgentPay(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void entryPayStatusJudge(DynamicObject payPlan, BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void billPayStatusJudge(DynamicObject payBill, BigDecimal settledAmtSum, BigDecimal lockedAmtSum, BigDecimal totalAmount) {
        throw new UnsupportedOperationException("issue 3");
    }
}
