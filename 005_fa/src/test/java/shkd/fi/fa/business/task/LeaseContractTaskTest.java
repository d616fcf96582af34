/*
 * Runs the lease contract archiving task twice over four contracts, then checks which contracts
 * end up linked to a shkd_contractinfo archive and what the new archive holds.
 */
package shkd.fi.fa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class LeaseContractTaskTest {
    // Contract 4's archive number is taken by archive 500, so the host refuses that archive and 4 stays unlinked.
    @Test
    void runArchivesAuditedContractsWithoutAnArchiveOnceAndLinksOnlySavedArchives() {
        Runner.load("""
                {"data": {
                  "bd_supplier": [{"id": 70, "name": "Lessor A"}],
                  "shkd_contractinfo": [{"id": 500, "number": "LC-1"}],
                  "fa_lease_contract": [
                    {"id": 1, "number": "LC-1", "billstatus": "C", "leaser": "@bd_supplier:70", "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 2, "number": "LC-2", "billstatus": "C", "accumrent": 50.00, "leaser": "@bd_supplier:70"},
                    {"id": 3, "number": "LC-3", "billstatus": "A", "leaser": "@bd_supplier:70"},
                    {"id": 4, "number": "LC-1", "billstatus": "C", "leaser": "@bd_supplier:70"}]}}""");
        // The second run must not add another archive for contract 2. The final count of two
        // archives, 500 plus the new one, checks this.
        for (int run = 0; run < 2; run++) {
            Runner.step(Map.of("do", "task", "class", LeaseContractTask.class.getName()));
        }
        // The new archive copies the contract id, its number and the lessor's name from
        // bd_supplier 70.
        DynamicObject archive = Store.load("fa_lease_contract", 2L).getDynamicObject("shkd_contractinfo");
        assertEquals(2L, archive.getLong("shkd_contractid"));
        assertEquals("LC-2", archive.getString("number"));
        assertEquals("Lessor A", archive.getString("shkd_contparname"));
        // Contract 1 was already linked, so it keeps archive 500 rather than getting a new one.
        // Contract 3 has status A and is skipped.
        assertEquals(500L, Store.load("fa_lease_contract", 1L).getDynamicObject("shkd_contractinfo").getPkValue());
        assertNull(Store.load("fa_lease_contract", 3L).get("shkd_contractinfo"));
        assertNull(Store.load("fa_lease_contract", 4L).get("shkd_contractinfo"));
        assertEquals(2, Store.table("shkd_contractinfo").size());
    }
}
