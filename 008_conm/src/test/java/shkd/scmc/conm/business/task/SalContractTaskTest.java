/*
 * Runs the sales contract archiving task twice and checks that only audited contracts with no
 * archive gain one, filled from the contract and its customer. Contract 2 keeps its archive 501,
 * contract 3 is in status B, and contract 4 clashes with archive 502 over number SC-4.
 */
package shkd.scmc.conm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class SalContractTaskTest {
    // Contract 4's archive number SC-4 is taken by archive 502, so the host refuses it and 4 stays unlinked.
    @Test
    void runArchivesAuditedSalesContractsWithoutAnArchiveOnceForTheirCustomer() {
        Runner.load("""
                {"data": {
                  "bd_customer": [{"id": 70, "name": "Customer A"}],
                  "shkd_contractinfo": [{"id": 501}, {"id": 502, "number": "SC-4"}],
                  "conm_salcontract": [
                    {"id": 1, "billno": "SC-1", "billstatus": "C", "totalamount": 88.00, "customer": "@bd_customer:70"},
                    {"id": 2, "billno": "SC-2", "billstatus": "C", "totalamount": 5.00, "customer": "@bd_customer:70", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 3, "billno": "SC-3", "billstatus": "B", "customer": "@bd_customer:70"},
                    {"id": 4, "billno": "SC-4", "billstatus": "C", "customer": "@bd_customer:70"}]}}""");
        // Repeating the run shows an archived contract is not archived again. The end count is
        // 501, 502 and the one new archive for contract 1.
        for (int run = 0; run < 2; run++) {
            Runner.step(Map.of("do", "task", "class", SalContractTask.class.getName()));
        }
        DynamicObject archive = Store.load("conm_salcontract", 1L).getDynamicObject("shkd_contractinfo");
        // The party type here is bd_customer, where the purchase contract task uses bd_supplier,
        // and the amount keeps two decimals as 88.00.
        assertEquals(List.of(1L, "conm_salcontract", "bd_customer", "Customer A", "88.00"), List.of(archive.get("shkd_contractid"),
                archive.get("shkd_contracttype"), archive.get("shkd_partytype"), archive.get("shkd_contparname"), archive.getString("shkd_contractamount")));
        assertEquals(501L, Store.load("conm_salcontract", 2L).getDynamicObject("shkd_contractinfo").getPkValue());
        assertEquals(null, Store.load("conm_salcontract", 3L).get("shkd_contractinfo"));
        assertEquals(null, Store.load("conm_salcontract", 4L).get("shkd_contractinfo"));
        assertEquals(3, Store.table("shkd_contractinfo").size());
    }
}
