// Stand-in for the host platform: the operations a downstream bill writes back to the salary-grant bill.
// getValue() is the constant's name in lower case ("pay", "cancelpay", "renote", "refund",
// "cancelrenotevalidate", "cancelrenote", "cancelrefundvalidate", "cancelrefund", "chargebackvalidate",
// "chargeback"): the "operate" text callers pass, and REFUND/RENOTE are the "refund"/"renote" that the
// write-back records are looked up by.
package kd.fi.fr.enums;

import java.util.Locale;

public enum WriteBackOperateEnum {
    PAY, CANCELPAY, RENOTE, REFUND, CANCELRENOTEVALIDATE, CANCELRENOTE, CANCELREFUNDVALIDATE, CANCELREFUND, CHARGEBACKVALIDATE, CHARGEBACK;

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
