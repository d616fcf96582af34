// Stand-in for the host platform: the status of a bank account.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
