// Stand-in for the host platform: the write-back operations.
package kd.fi.fr.enums;

public enum WriteBackOperateEnum {
    PAY, CANCELPAY, RENOTE, REFUND, CANCELRENOTEVALIDATE, CANCELRENOTE, CANCELREFUNDVALIDATE, CANCELREFUND, CHARGEBACKVALIDATE, CHARGEBACK;

    public String getValue() {
        throw new UnsupportedOperationException("issue 3");
    }
}
