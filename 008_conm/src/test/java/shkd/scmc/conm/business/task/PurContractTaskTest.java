/*
 * Runs the purchase contract archiving task twice. Each audited contract without an archive should
 * get exactly one, carrying its total amount, a framework flag that depends on its contract type,
 * its first entry row's project, and bd_supplier as party type. Linked contracts keep their
 * archive, while contracts not in status C, or whose archive number is already taken, stay
 * unlinked.
 */
package shkd.scmc.conm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class PurContractTaskTest {
    // Contract 4's archive number PC-4 is taken by archive 501, so the host refuses it and 4 stays unlinked.
    @Test
    void runArchivesAuditedContractsWithoutAnArchiveOnceWithTheirTotalAmountAndType() {
        // Archive 501 holds number PC-4, so contract 4's archive is refused. Archive 500 is the
        // one contract 3 already has.
        Runner.load("""
                {"data": {
                  "bd_supplier": [{"id": 70, "name": "Supplier A"}],
                  "conm_type": [{"id": 60, "name": "框架采购合同", "conmprop": "A"}, {"id": 61, "name": "普通采购合同", "conmprop": "B"}],
                  "shkd_contractinfo": [{"id": 500}, {"id": 501, "number": "PC-4"}],
                  "conm_purcontract": [
                    {"id": 1, "billno": "PC-1", "billstatus": "C", "totalamount": 88.00, "type": "@conm_type:60", "supplier": "@bd_supplier:70",
                     "billentry": [{"project": "@bd_project:80"}]},
                    {"id": 2, "billno": "PC-2", "billstatus": "C", "totalamount": 5.00, "type": "@conm_type:61", "supplier": "@bd_supplier:70"},
                    {"id": 3, "billno": "PC-3", "billstatus": "C", "supplier": "@bd_supplier:70", "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 4, "billno": "PC-4", "billstatus": "C", "supplier": "@bd_supplier:70"},
                    {"id": 5, "billno": "PC-5", "billstatus": "B", "supplier": "@bd_supplier:70"}]}}""");
        // On the second run, contracts 1 and 2 are already linked and nothing is added, which is
        // why four archives remain at the end.
        for (int run = 0; run < 2; run++) {
            Runner.step(Map.of("do", "task", "class", PurContractTask.class.getName()));
        }
        DynamicObject a1 = Store.load("conm_purcontract", 1L).getDynamicObject("shkd_contractinfo");
        DynamicObject a2 = Store.load("conm_purcontract", 2L).getDynamicObject("shkd_contractinfo");
        // Contract 1's type 60 gives framework flag "1", and its only entry row gives project 80.
        // The amount keeps two decimals as 88.00.
        assertEquals(List.of("PC-1", "88.00", "1", 80L), List.of(a1.get("number"), a1.getString("shkd_contractamount"),
                a1.get("shkd_frameworkcontract"), a1.getDynamicObject("shkd_project").getPkValue()));
        // Type 61 gives framework flag "0" instead.
        assertEquals(List.of("PC-2", "5.00", "0", "bd_supplier"), List.of(a2.get("number"), a2.getString("shkd_contractamount"),
                a2.get("shkd_frameworkcontract"), a2.get("shkd_partytype")));
        assertEquals(500L, Store.load("conm_purcontract", 3L).getDynamicObject("shkd_contractinfo").getPkValue());
        assertEquals(null, Store.load("conm_purcontract", 4L).get("shkd_contractinfo"));
        // Contract 5 has status B, so it is never archived.
        assertEquals(null, Store.load("conm_purcontract", 5L).get("shkd_contractinfo"));
        assertEquals(4, Store.table("shkd_contractinfo").size());
    }
}
