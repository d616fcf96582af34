/*
 * Drives the ar_finarbill form through the kdhost runner and checks the exact order of host
 * output. asstacttype is made visible when a new bill opens and again after each field change,
 * while opening a stored bill shows only its opened line.
 */
package shkd.fi.ar.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class ArFinarBillPluginTest {
    @Test
    void asstacttypeShownOnNewBillAndAfterEachChangeButNotOnOpeningAStoredOne() {
        Runner.run("""
                {"data": {"ar_finarbill": [{"id": 1, "billno": "AR-1"}]},
                 "steps": [{"do": "open", "form": "ar_finarbill"},
                           {"do": "set", "field": "remark", "value": "x"},
                           {"do": "set", "field": "amount", "value": 5.5},
                           {"do": "open", "form": "ar_finarbill", "id": 1}]}""");
        // Each set produces three lines in order: the value, the visibility call, then a view
        // refresh of asstacttype. The new-bill open gets the visibility line but no refresh.
        assertEquals(List.of("[ar_finarbill] form opened with new data {}",
                "[ar_finarbill] visible asstacttype = true",
                "[ar_finarbill] value remark = x",
                "[ar_finarbill] visible asstacttype = true",
                "[ar_finarbill] view updated: asstacttype",
                "[ar_finarbill] value amount = 5.5",
                "[ar_finarbill] visible asstacttype = true",
                "[ar_finarbill] view updated: asstacttype",
                "[ar_finarbill] form opened on {id=1, billno=AR-1}"), Host.shown());
    }
}
