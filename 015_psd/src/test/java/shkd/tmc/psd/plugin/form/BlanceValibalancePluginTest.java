/*
 * Tests the summary form plug-in. When the form opens, and again when shkd_valibalance is clicked,
 * each entry row whose s_projecttext equals a bank account's name gets that account's valid
 * balance written into shkd_enableamount. Host.shown gives back, in order, the log of the form
 * events and value writes the steps caused.
 */
package shkd.tmc.psd.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class BlanceValibalancePluginTest {
    @Test
    void summaryRowsWithAMatchingAccountGetItsBalanceOnOpenAndOnClick() {
        // ICBC has two balances, 1800 dated 2024-03-02 and 1500 dated 2024-03-01. The expected
        // 1800 is the one with the later bizdate. BOC has no account, so it keeps its 5, and the
        // 小计 row gets no write.
        Runner.run("""
                {"data": {"bd_accountbanks": [{"id": 1, "name": "ICBC"}, {"id": 2, "name": "CCB"}],
                   "bei_bankbalance": [{"id": 11, "accountbank": "@bd_accountbanks:1", "bizdate": "2024-03-02", "valibalance": 1800},
                                       {"id": 12, "accountbank": "@bd_accountbanks:1", "bizdate": "2024-03-01", "valibalance": 1500},
                                       {"id": 13, "accountbank": "@bd_accountbanks:2", "bizdate": "2024-03-01", "valibalance": 90}]},
                 "steps": [{"do": "open", "form": "shkd_psd_summary", "data": {"entry_summary": [{"s_projecttext": "ICBC"},
                             {"s_projecttext": "小计"}, {"s_projecttext": "BOC", "shkd_enableamount": 5}, {"s_projecttext": "CCB"}]}},
                           {"do": "click", "item": "shkd_valibalance"}]}""");
        // The two value writes appear twice, once on open and once on the click. Only the click is
        // followed by a view update of the whole entry.
        assertEquals(List.of("[shkd_psd_summary] form opened with new data {entry_summary=[{s_projecttext=ICBC}, "
                        + "{s_projecttext=小计}, {s_projecttext=BOC, shkd_enableamount=5}, {s_projecttext=CCB}]}",
                "[shkd_psd_summary] value shkd_enableamount[0] = 1800",
                "[shkd_psd_summary] value shkd_enableamount[3] = 90",
                "[shkd_psd_summary] clicked shkd_valibalance",
                "[shkd_psd_summary] value shkd_enableamount[0] = 1800",
                "[shkd_psd_summary] value shkd_enableamount[3] = 90",
                "[shkd_psd_summary] view updated: entry_summary = [{s_projecttext=ICBC, shkd_enableamount=1800}, "
                        + "{s_projecttext=小计}, {s_projecttext=BOC, shkd_enableamount=5}, {s_projecttext=CCB, shkd_enableamount=90}]"),
                Host.shown());
    }
}
