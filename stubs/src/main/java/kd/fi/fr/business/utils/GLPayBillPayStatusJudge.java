// Stand-in for the host platform: pay-status rules of the salary-grant payment bill.
// - entryPayStatusJudge sets the payment-plan row's "paystatus", billPayStatusJudge the bill's
//   "paystatus", from the amounts given (row: pay amount and settled/locked; bill: total amount and the
//   sums of settled/locked): "paid" when settled reaches a pay amount above 0, else "partpaid" when
//   settled is above 0, else "paying" when locked is above 0, else "unpaid".
// - GLPayBillStatusVerifyUpDoc(...ByAgentPay) refuses, with a message, a bill whose billstatus is not D
//   (audit passed) or that is stop-paid (stoppay); null when it passes.
// - GLPayBillExcessVerify(...ByAgentPay) refuses, with a message, amounts where locked plus settled
//   exceed the pay amount or locked, unlocked, settled or unsettled is below 0; null when they pass.
package kd.fi.fr.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class GLPayBillPayStatusJudge {
    public static String GLPayBillStatusVerifyUpDoc(DynamicObject payBill, Long sourceId, String operate) {
        if (!"D".equals(payBill.getString("billstatus"))) {
            return "salary-grant bill " + sourceId + " is not audit-passed (billstatus " + payBill.getString("billstatus") + "), " + operate + " refused";
        }
        if (payBill.getBoolean("stoppay")) {
            return "salary-grant bill " + sourceId + " is stop-paid, " + operate + " refused";
        }
        return null;
    }

    public static String GLPayBillStatusVerifyUpDocByAgentPay(DynamicObject payBill, Long sourceId, String operate) {
        return GLPayBillStatusVerifyUpDoc(payBill, sourceId, operate);
    }

    public static String GLPayBillExcessVerify(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        if (lockedAmt.add(settledAmt).compareTo(payAmount) > 0) {
            return operate + ": locked " + lockedAmt.toPlainString() + " plus settled " + settledAmt.toPlainString() + " exceeds the pay amount " + payAmount.toPlainString();
        }
        BigDecimal[] amounts = {lockedAmt, unlockAmt, settledAmt, unsettleAmt};
        String[] names = {"locked", "unlocked", "settled", "unsettled"};
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i].signum() < 0) {
                return operate + ": " + names[i] + " amount would be " + amounts[i].toPlainString() + ", below 0";
            }
        }
        return null;
    }

    public static String GLPayBillExcessVerifyByAgentPay(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        return GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
    }

    public static void entryPayStatusJudge(DynamicObject payPlan, BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt) {
        payPlan.set("paystatus", status(payAmount, lockedAmt, settledAmt));
    }

    public static void billPayStatusJudge(DynamicObject payBill, BigDecimal settledAmtSum, BigDecimal lockedAmtSum, BigDecimal totalAmount) {
        payBill.set("paystatus", status(totalAmount, lockedAmtSum, settledAmtSum));
    }

    private static String status(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal settledAmt) {
        if (payAmount.signum() > 0 && settledAmt.compareTo(payAmount) >= 0) {
            return "paid";
        }
        if (settledAmt.signum() > 0) {
            return "partpaid";
        }
        return lockedAmt.signum() > 0 ? "paying" : "unpaid";
    }
}
