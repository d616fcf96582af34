package shkd.fi.fa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class LeaseContractTaskTest {
    @Test
    void runBuildsANewArchiveForEachAuditedLinkedContractAndRelinksIt() {
        Runner.load("""
                {"data": {
                  "bd_supplier": [{"id": 70, "name": "Lessor A"}],
                  "shkd_contractinfo": [{"id": 500}, {"id": 501}],
                  "fa_lease_contract": [
                    {"id": 1, "number": "LC-1", "billstatus": "C", "accumrent": 100.00, "leaser": "@bd_supplier:70", "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 2, "number": "LC-2", "billstatus": "C", "accumrent": 50.00, "leaser": "@bd_supplier:70", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 3, "number": "LC-3", "billstatus": "C", "leaser": "@bd_supplier:70"},
                    {"id": 4, "number": "LC-4", "billstatus": "A", "leaser": "@bd_supplier:70", "shkd_contractinfo": "@shkd_contractinfo:501"}]}}""");
        Runner.step(Map.of("do", "task", "class", LeaseContractTask.class.getName()));
        for (long id = 1; id <= 2; id++) {
            DynamicObject archive = Store.load("fa_lease_contract", id).getDynamicObject("shkd_contractinfo");
            assertEquals(id, archive.getLong("shkd_contractid"));
            assertEquals("LC-" + id, archive.getString("number"));
            assertEquals("Lessor A", archive.getString("shkd_contparname"));
        }
        assertEquals(null, Store.load("fa_lease_contract", 3L).get("shkd_contractinfo"));
        assertEquals(501L, Store.load("fa_lease_contract", 4L).getDynamicObject("shkd_contractinfo").getPkValue());
        assertEquals(4, Store.table("shkd_contractinfo").size());
    }
}
