// Stand-in for the host platform: the ids of the host's pay-bill types (bos_billtype rows with these ids).
package kd.fi.cas.consts;

public class BillTypeConstants {
    public static final Long PAYBILL_CASH = 1001L;
    public static final Long PAYBILL_SYN = 1002L;
}
