/*
 * Loads two delivery notices and two receivable bills, runs audit on both bills, and checks that
 * only the notice whose billno matches a bill's shkd_sourcenum gets shkd_ispush set to 1.
 */
package shkd.fi.ar.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class FinarBillAuditOpPluginTest {
    @Test
    void auditMarksTheDeliveryNoticesNamedByTheBillsSourceNumbers() {
        Runner.load("""
                {"data": {
                  "sm_delivernotice": [{"id": 1, "billno": "DN-1", "shkd_ispush": 0}, {"id": 2, "billno": "DN-2", "shkd_ispush": 0}],
                  "ar_finarbill": [{"id": 10, "billstatus": "B", "shkd_sourcenum": "DN-1"},
                                   {"id": 11, "billstatus": "B", "shkd_sourcenum": "DN-9"}]}}""");
        // Bill 11 points at DN-9, which matches no notice, yet the operation still reports both
        // ids as successful.
        Runner.step(Map.of("do", "operate", "op", "audit", "entity", "ar_finarbill", "ids", List.of(10L, 11L)));
        assertEquals("operation audit on ar_finarbill: success=true, successPkIds=[10, 11], message=null, infos=[]", Host.shown().get(0));
        assertEquals(1, Store.load("sm_delivernotice", 1L).getInt("shkd_ispush"));
        assertEquals(0, Store.load("sm_delivernotice", 2L).getInt("shkd_ispush"));
        // Status C on bill 11 shows the audit went through for the unmatched bill too.
        assertEquals("C", Store.load("ar_finarbill", 11L).getString("billstatus"));
    }
}
