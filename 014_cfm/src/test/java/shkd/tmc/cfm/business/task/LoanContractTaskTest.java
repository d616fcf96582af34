/*
 * Checks the task that creates a shkd_contractinfo archive for audited loans that have none. It
 * runs the task twice on the same loaded store, inspects the links and archive contents after the
 * first run, and counts the archives after the second.
 */
package shkd.tmc.cfm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class LoanContractTaskTest {
    // Loan 5's archive number LN-5 is taken by archive 501, so the host refuses it and 5 stays unlinked.
    @Test
    void runArchivesAuditedLoansWithoutAnArchiveOnceAndASecondRunFindsNone() {
        // load only fills the store, and each later step runs against that same store, which lets
        // the second run see the first run's archives.
        Runner.load("""
                {"data": {
                  "bd_bizpartner": [{"id": 70, "name": "Bank A"}],
                  "shkd_contractinfo": [{"id": 500}, {"id": 501, "number": "LN-5"}],
                  "cfm_loancontractbill": [
                    {"id": 1, "contractno": "LN-1", "billstatus": "C", "amount": 1000.00, "shkd_oppositeunit": "@bd_bizpartner:70"},
                    {"id": 2, "contractno": "LN-2", "billstatus": "C", "amount": 250.00},
                    {"id": 3, "contractno": "LN-3", "billstatus": "C", "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 4, "contractno": "LN-4", "billstatus": "B"},
                    {"id": 5, "contractno": "LN-5", "billstatus": "C"}]}}""");
        // This is the same task step the JSON scenarios use, built as a map.
        Map<String, Object> run = Map.of("do", "task", "class", LoanContractTask.class.getName());
        Runner.step(run);
        DynamicObject a1 = Store.load("cfm_loancontractbill", 1L).getDynamicObject("shkd_contractinfo");
        DynamicObject a2 = Store.load("cfm_loancontractbill", 2L).getDynamicObject("shkd_contractinfo");
        // Loan 1's archive holds its id, its contract number and the partner's name. Loan 2's
        // archive keeps the amount as 250.00.
        assertEquals(List.of(1L, "LN-1", "Bank A", 2L, "250.00"), List.of(a1.get("shkd_contractid"), a1.get("number"),
                a1.get("shkd_contparname"), a2.get("shkd_contractid"), a2.getString("shkd_contractamount")));
        // Loan 3 already has archive 500 and keeps it.
        assertEquals(500L, Store.load("cfm_loancontractbill", 3L).getDynamicObject("shkd_contractinfo").getPkValue());
        // Loan 4 is in status B, not C, so it gets no archive.
        assertEquals(null, Store.load("cfm_loancontractbill", 4L).get("shkd_contractinfo"));
        assertEquals(null, Store.load("cfm_loancontractbill", 5L).get("shkd_contractinfo"));
        Runner.step(run);
        // Two preloaded archives plus the two from the first run make 4, so the second run creates
        // nothing new.
        assertEquals(4, Store.table("shkd_contractinfo").size());
    }
}
