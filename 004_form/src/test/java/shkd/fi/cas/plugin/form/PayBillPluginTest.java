/*
 * Opens payment bills of three bill types plus a new bill, and checks when the host reports
 * advconap as visible.
 */
package shkd.fi.cas.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class PayBillPluginTest {
    @Test
    void advconapShownForCashAndSynPayBillsOnly() {
        Runner.run("""
                {"data": {"bos_billtype": [{"id": 1001}, {"id": 1002}, {"id": 1003}],
                          "cas_paybill": [{"id": 1, "billtype": "@bos_billtype:1001"}, {"id": 2, "billtype": "@bos_billtype:1002"},
                                          {"id": 3, "billtype": "@bos_billtype:1003"}]},
                 "steps": [{"do": "open", "form": "cas_paybill", "id": 1}, {"do": "open", "form": "cas_paybill", "id": 2},
                           {"do": "open", "form": "cas_paybill", "id": 3}, {"do": "open", "form": "cas_paybill"}]}""");
        // Types 1001 and 1002 each follow their open line with advconap visible. Type 1003 and the
        // new bill, which has no type, get no visibility line at all.
        assertEquals(List.of("[cas_paybill] form opened on {id=1, billtype=@bos_billtype:1001}",
                "[cas_paybill] visible advconap = true",
                "[cas_paybill] form opened on {id=2, billtype=@bos_billtype:1002}",
                "[cas_paybill] visible advconap = true",
                "[cas_paybill] form opened on {id=3, billtype=@bos_billtype:1003}",
                "[cas_paybill] form opened with new data {}"), Host.shown());
    }
}
