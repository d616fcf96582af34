/*
 * Checks the purchase contract audit, unaudit and delete operations against their
 * shkd_contractinfo archives, and how each fails when the host refuses the archive change. Audit
 * creates or refreshes an archive from the contract, unaudit flags it, and delete removes the
 * archive with the contract. A number clash, or an archive still used by another bill, makes the
 * operation throw KDBizException.
 */
package shkd.scmc.conm.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kdhost.Runner;
import kdhost.Store;

class PurContractOpPluginTest {
    /**
     * Runs one operation over the given purchase contract ids as a single host step.
     */
    private static void operate(String op, Long... ids) {
        Runner.step(Map.of("do", "operate", "op", op, "entity", "conm_purcontract", "ids", List.of(ids)));
    }

    @Test
    void auditArchivesTheContractsTotalAmountThenUnauditAndDeleteFollow() {
        Runner.load("""
                {"data": {
                  "bd_supplier": [{"id": 70, "name": "Supplier A"}],
                  "conm_type": [{"id": 60, "name": "框架采购合同", "conmprop": "A"}],
                  "shkd_contractinfo": [{"id": 500, "number": "PC-2", "shkd_contractstatus": "unaudit"}, {"id": 501}],
                  "conm_purcontract": [
                    {"id": 1, "billno": "PC-1", "billstatus": "B", "totalamount": 88.00, "type": "@conm_type:60", "supplier": "@bd_supplier:70",
                     "billentry": [{"project": "@bd_project:80"}, {"project": "@bd_project:81"}]},
                    {"id": 2, "billno": "PC-2", "billstatus": "B", "totalamount": 5.00, "supplier": "@bd_supplier:70",
                     "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 3, "billno": "PC-3", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 4, "billno": "PC-4", "billstatus": "A"}]}}""");
        operate("audit", 1L, 2L);
        DynamicObject created = Store.load("conm_purcontract", 1L).getDynamicObject("shkd_contractinfo");
        // The contract type's name goes to shkd_contype, and type 60 sets the framework flag "1".
        // Of the two entry rows with projects 80 and 81, the first row's project is taken.
        assertEquals(List.of("PC-1", "88.00", "框架采购合同", "1", 80L), List.of(created.get("number"), created.getString("shkd_contractamount"),
                created.get("shkd_contype"), created.get("shkd_frameworkcontract"), created.getDynamicObject("shkd_project").getPkValue()));
        DynamicObject refreshed = Store.load("shkd_contractinfo", 500L);
        assertEquals(List.of("5.00", "audit"), List.of(refreshed.getString("shkd_contractamount"), refreshed.get("shkd_contractstatus")));
        // Contract 2 has no type, so the refreshed archive gets no framework flag at all, rather
        // than "0".
        assertNull(refreshed.get("shkd_frameworkcontract"));
        // The three archives are 500, 501 and the new one for contract 1.
        assertEquals(3, Store.table("shkd_contractinfo").size());

        operate("unaudit", 2L);
        assertEquals("unaudit", Store.load("shkd_contractinfo", 500L).getString("shkd_contractstatus"));
        // Contract 3's archive 501 is deleted with it, and contract 4 has no archive.
        operate("delete", 3L, 4L);
        assertNull(Store.load("shkd_contractinfo", 501L));
        // Only contracts 1 and 2 remain.
        assertEquals(2, Store.table("conm_purcontract").size());
    }

    // The host refuses an archive whose number is taken and the delete of an archive another bill uses: the operation fails.
    @Test
    void auditAndDeleteFailWhenTheHostRefusesTheArchive() {
        // Archive 500 already holds PC-1, so contract 1's new archive clashes with it. Archive 501
        // is shared with sales contract 9, so it cannot be deleted.
        Runner.load("""
                {"data": {
                  "bd_supplier": [{"id": 70, "name": "Supplier A"}],
                  "shkd_contractinfo": [{"id": 500, "number": "PC-1"}, {"id": 501, "number": "PC-3"}],
                  "conm_salcontract": [{"id": 9, "billno": "SC-9", "shkd_contractinfo": "@shkd_contractinfo:501"}],
                  "conm_purcontract": [
                    {"id": 1, "billno": "PC-1", "billstatus": "B", "supplier": "@bd_supplier:70"},
                    {"id": 3, "billno": "PC-3", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"}]}}""");
        assertEquals("number PC-1 is already used by shkd_contractinfo 500",
                assertThrows(KDBizException.class, () -> operate("audit", 1L)).getMessage());
        // The failed audit leaves contract 1 without a link.
        assertNull(Store.load("conm_purcontract", 1L).get("shkd_contractinfo"));
        assertEquals("shkd_contractinfo 501 is used by conm_salcontract 9",
                assertThrows(KDBizException.class, () -> operate("delete", 3L)).getMessage());
        // The refused delete leaves archive 501 in place.
        assertNotNull(Store.load("shkd_contractinfo", 501L));
    }
}
