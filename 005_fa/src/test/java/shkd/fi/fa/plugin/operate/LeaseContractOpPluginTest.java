/*
 * Exercises the lease contract operations audit, unaudit and delete against shkd_contractinfo
 * archives. Audit creates an archive for an unlinked contract or refreshes the one already linked.
 * Unaudit marks the archive's shkd_contractstatus, and delete removes the linked archive together
 * with the contract. A second case shows that when the host refuses to save a new archive, the
 * audit throws and the contract stays unlinked.
 */
package shkd.fi.fa.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class LeaseContractOpPluginTest {
    /**
     * Archive 500 is linked to contract 2 and has creator 5, and archive 501 is linked to contract
     * 3. Contracts 1 and 4 have no archive.
     */
    private static final String DATA = """
            {"data": {
              "bd_supplier": [{"id": 70, "name": "Lessor A"}],
              "shkd_contractinfo": [{"id": 500, "status": "C", "shkd_contractstatus": "unaudit", "creator": "@bos_user:5"},
                                    {"id": 501, "status": "C", "shkd_contractstatus": "unaudit"}],
              "fa_lease_contract": [
                {"id": 1, "number": "LC-1", "name": "new", "billstatus": "B", "accumrent": 100.00, "leaser": "@bd_supplier:70", "auditor": "@bos_user:6"},
                {"id": 2, "number": "LC-2", "name": "linked", "billstatus": "B", "accumrent": 50.00, "leaser": "@bd_supplier:70",
                 "auditor": "@bos_user:6", "shkd_contractinfo": "@shkd_contractinfo:500"},
                {"id": 3, "number": "LC-3", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"},
                {"id": 4, "number": "LC-4", "billstatus": "A"}]}}""";

    /**
     * Sends one operation over the given lease contract ids to the host as a single step.
     */
    private static void operate(String op, Long... ids) {
        Runner.step(Map.of("do", "operate", "op", op, "entity", "fa_lease_contract", "ids", List.of(ids)));
    }

    /**
     * The refusal case expects null here when the contract has no linked archive.
     */
    private static DynamicObject archiveOf(long contract) {
        return Store.load("fa_lease_contract", contract).getDynamicObject("shkd_contractinfo");
    }

    @Test
    void auditCreatesOrRefreshesTheArchiveUnauditMarksItAndDeleteRemovesIt() {
        Runner.load(DATA);
        operate("audit", 1L, 2L);
        DynamicObject created = archiveOf(1);
        // The creator of a new archive comes from the contract's auditor 6, and the amount is kept
        // with two decimals as 100.00.
        assertEquals(List.of(1L, "fa_lease_contract", "LC-1", "100.00", "Lessor A", 6L, "audit"), List.of(created.get("shkd_contractid"),
                created.get("shkd_contracttype"), created.get("number"), created.getString("shkd_contractamount"),
                created.get("shkd_contparname"), created.getDynamicObject("creator").getPkValue(), created.get("shkd_contractstatus")));
        DynamicObject refreshed = archiveOf(2);
        // The refreshed archive takes the contract's name and amount but keeps its own creator 5,
        // not the auditor 6.
        assertEquals(List.of(500L, "linked", "50.00", 5L, "audit"), List.of(refreshed.getPkValue(), refreshed.get("name"),
                refreshed.getString("shkd_contractamount"), refreshed.getDynamicObject("creator").getPkValue(), refreshed.get("shkd_contractstatus")));
        // Three archives: 500, 501 and the one created for contract 1.
        assertEquals(3, Store.table("shkd_contractinfo").size());

        operate("unaudit", 2L);
        assertEquals("unaudit", Store.load("shkd_contractinfo", 500L).getString("shkd_contractstatus"));
        // Unaudit also puts contract 2 back to status A.
        assertEquals("A", Store.load("fa_lease_contract", 2L).getString("billstatus"));

        operate("delete", 3L, 4L);
        assertNull(Store.load("shkd_contractinfo", 501L));
        assertNull(Store.load("fa_lease_contract", 4L));
        // Deleting contracts 3 and 4 removes archive 501, which was linked to 3. Contract 4 had no
        // archive, so 500 and the new archive remain.
        assertEquals(2, Store.table("shkd_contractinfo").size());
        // Index 2 is the third operation line, after the audit and the unaudit.
        assertEquals("operation delete on fa_lease_contract: success=true, successPkIds=[3, 4], message=null, infos=[]", Host.shown().get(2));
    }

    // The host refuses the new archive (its number LC-1 is taken by archive 501): the audit fails, the contract stays unlinked.
    @Test
    void auditFailsAndLinksNothingWhenTheArchiveIsRefused() {
        // Gives archive 501 the number LC-1, so contract 1's new archive clashes with it.
        Runner.load(DATA.replace("{\"id\": 501, ", "{\"id\": 501, \"number\": \"LC-1\", "));
        assertEquals("number LC-1 is already used by shkd_contractinfo 501",
                assertThrows(KDBizException.class, () -> operate("audit", 1L)).getMessage());
        assertNull(archiveOf(1));
    }
}
