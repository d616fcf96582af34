/*
 * Tests the loan contract operation plug-in by loading JSON data into the in-memory store through
 * Runner, running bill operations, and reading the store back. When audited, a bill gets a
 * shkd_contractinfo archive: a new one if it has none, or its linked one refreshed. Unaudit sets
 * the archive's status back, and delete removes a bill's archive along with the bills. The second
 * test checks that the host's refusals surface as KDBizException and leave the data unchanged.
 */
package shkd.tmc.cfm.plugin.operate;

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

class LoanContractOpPluginTest {
    /**
     * Wraps the ids with List.of, which throws NullPointerException on a null id, so every id
     * passed must be non-null.
     */
    private static void operate(String op, Long... ids) {
        Runner.step(Map.of("do", "operate", "op", op, "entity", "cfm_loancontractbill", "ids", List.of(ids)));
    }

    @Test
    void auditArchivesLoansWithOrWithoutCounterpartyThenUnauditAndDeleteFollow() {
        Runner.load("""
                {"data": {
                  "bd_bizpartner": [{"id": 70, "name": "Bank A"}],
                  "shkd_contractinfo": [{"id": 500, "shkd_contractstatus": "unaudit"}, {"id": 501}],
                  "cfm_loancontractbill": [
                    {"id": 1, "contractno": "LN-1", "billstatus": "B", "amount": 1000.00, "shkd_oppositeunit": "@bd_bizpartner:70", "shkd_busicontractno": "BC-9"},
                    {"id": 2, "contractno": "LN-2", "billstatus": "B", "amount": 250.00, "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 3, "contractno": "LN-3", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 4, "contractno": "LN-4", "billstatus": "A"}]}}""");
        // Bill 1 has no archive and gets a new one, while bill 2 already points at archive 500,
        // which is updated in place rather than replaced.
        operate("audit", 1L, 2L);
        DynamicObject created = Store.load("cfm_loancontractbill", 1L).getDynamicObject("shkd_contractinfo");
        // The new archive copies the bill's id, contractno and business contract number, and the
        // bill's entity name as its type. The amount reads back as text with two decimals, and the
        // counterparty name comes from bizpartner 70.
        assertEquals(List.of(1L, "LN-1", "1000.00", "Bank A", "BC-9", "cfm_loancontractbill"), List.of(created.get("shkd_contractid"),
                created.get("number"), created.getString("shkd_contractamount"), created.get("shkd_contparname"),
                created.get("shkd_busicontractno"), created.get("shkd_contracttype")));
        DynamicObject refreshed = Store.load("shkd_contractinfo", 500L);
        // Archive 500 started as "unaudit", so a status of "audit" shows the audit rewrote it.
        assertEquals(List.of("LN-2", "250.00", "audit"), List.of(refreshed.get("number"), refreshed.getString("shkd_contractamount"),
                refreshed.get("shkd_contractstatus")));
        // Bill 2 has no shkd_oppositeunit, so the counterparty name stays null instead of the
        // audit failing.
        assertNull(refreshed.get("shkd_contparname"));
        // Archives 500 and 501 were loaded, and only one more was created, for bill 1, so
        // refreshing 500 added no duplicate.
        assertEquals(3, Store.table("shkd_contractinfo").size());

        operate("unaudit", 2L);
        assertEquals("unaudit", Store.load("shkd_contractinfo", 500L).getString("shkd_contractstatus"));
        // Bill 3's archive 501 goes with it, and bill 4, which has no archive, is deleted without
        // error.
        operate("delete", 3L, 4L);
        assertNull(Store.load("shkd_contractinfo", 501L));
        // Four bills were loaded and two were deleted.
        assertEquals(2, Store.table("cfm_loancontractbill").size());
    }

    // The host refuses an archive whose number is taken and the delete of an archive another bill uses: the operation fails.
    @Test
    void auditAndDeleteFailWhenTheHostRefusesTheArchive() {
        // Archive 500 already holds number LN-1 with no bill linked to it, and archive 501 is
        // shared by bills 3 and 9.
        Runner.load("""
                {"data": {
                  "shkd_contractinfo": [{"id": 500, "number": "LN-1"}, {"id": 501, "number": "LN-3"}],
                  "cfm_loancontractbill": [
                    {"id": 1, "contractno": "LN-1", "billstatus": "B", "amount": 1000.00},
                    {"id": 3, "contractno": "LN-3", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 9, "contractno": "LN-9", "billstatus": "A", "shkd_contractinfo": "@shkd_contractinfo:501"}]}}""");
        assertEquals("number LN-1 is already used by shkd_contractinfo 500",
                assertThrows(KDBizException.class, () -> operate("audit", 1L)).getMessage());
        // After the failed audit, bill 1 is still not linked to any archive.
        assertNull(Store.load("cfm_loancontractbill", 1L).get("shkd_contractinfo"));
        assertEquals("shkd_contractinfo 501 is used by cfm_loancontractbill 9",
                assertThrows(KDBizException.class, () -> operate("delete", 3L)).getMessage());
        // The refused delete leaves the shared archive in place.
        assertNotNull(Store.load("shkd_contractinfo", 501L));
    }
}
