/*
 * Checks that auditing delivery notices links each notice to an export invoice. A notice keeps an
 * invoice it already has; otherwise it gets the invoice whose number equals its billno, or a new
 * invoice built from the notice. All notices are audited in one operate step, and the stored
 * records are inspected afterwards.
 */
package shkd.scmc.sm.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Show;
import kdhost.Store;

class DelivernoticeAuditOpPluginTest {
    private static final String NOTICES = """
            {"data": {
              "bos_org": [{"id": 30, "number": "030"}],
              "bos_user": [{"id": 7, "name": "auditor"}],
              "shkd_exportinvoice": [{"id": 500, "number": "DN-002"}, {"id": 501, "number": "EI-OLD"}],
              "sm_delivernotice": [
                {"id": 1, "billno": "DN-001", "billstatus": "B", "org": "@bos_org:30", "auditor": "@bos_user:7"},
                {"id": 2, "billno": "DN-002", "billstatus": "B", "org": "@bos_org:30"},
                {"id": 3, "billno": "DN-003", "billstatus": "B", "shkd_exportinvoice": "@shkd_exportinvoice:501"}]},
             "steps": [{"do": "operate", "op": "audit", "entity": "sm_delivernotice", "ids": [1, 2, 3]}]}""";

    private static String invoiceOf(long notice) {
        return Show.describe(Store.load("sm_delivernotice", notice).get("shkd_exportinvoice"));
    }

    @Test
    void auditLinksEachNoticeToAnInvoiceFoundByNumberOrCreated() {
        Runner.run(NOTICES);
        // No invoice is numbered DN-001, so a new one is expected at id 100001.
        assertEquals("@shkd_exportinvoice:100001", invoiceOf(1));
        // DN-002 finds invoice 500 by its number.
        assertEquals("@shkd_exportinvoice:500", invoiceOf(2));
        // Notice 3 keeps invoice 501 even though its billno, DN-003, is not that invoice's number.
        assertEquals("@shkd_exportinvoice:501", invoiceOf(3));
        DynamicObject created = Store.load("shkd_exportinvoice", 100001L);
        // The new invoice takes its number and name from billno DN-001, createorg 30 from the
        // notice's org, and creator 7 from the notice's auditor; status is C and enable is 1.
        assertEquals("DN-001 DN-001 30 7 7 C 1", Stream.of("number", "name", "createorg", "creator", "ctrlstrategy", "status", "enable")
                .map(created::getString).collect(Collectors.joining(" ")));
        // All three notices end audited, including the one that reused an invoice.
        assertEquals("[C, C, C]", Store.table("sm_delivernotice").stream().map(o -> o.getString("billstatus")).collect(Collectors.toList()).toString());
    }
}
