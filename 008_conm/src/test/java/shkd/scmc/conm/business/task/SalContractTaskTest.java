package shkd.scmc.conm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class SalContractTaskTest {
    @Test
    void runArchivesEachAuditedLinkedSalesContractForItsCustomer() {
        Runner.load("""
                {"data": {
                  "bd_customer": [{"id": 70, "name": "Customer A"}],
                  "shkd_contractinfo": [{"id": 500}, {"id": 501}],
                  "conm_salcontract": [
                    {"id": 1, "billno": "SC-1", "billstatus": "C", "totalamount": 88.00, "customer": "@bd_customer:70", "shkd_contractinfo": "@shkd_contractinfo:500"},
                    {"id": 2, "billno": "SC-2", "billstatus": "C", "totalamount": 5.00, "customer": "@bd_customer:70", "shkd_contractinfo": "@shkd_contractinfo:501"},
                    {"id": 3, "billno": "SC-3", "billstatus": "B", "customer": "@bd_customer:70", "shkd_contractinfo": "@shkd_contractinfo:501"}]}}""");
        Runner.step(Map.of("do", "task", "class", SalContractTask.class.getName()));
        for (long id = 1; id <= 2; id++) {
            DynamicObject archive = Store.load("conm_salcontract", id).getDynamicObject("shkd_contractinfo");
            assertEquals(List.of(id, "conm_salcontract", "bd_customer", "Customer A"), List.of(archive.get("shkd_contractid"),
                    archive.get("shkd_contracttype"), archive.get("shkd_partytype"), archive.get("shkd_contparname")));
        }
        assertEquals("88.00", Store.load("conm_salcontract", 1L).getDynamicObject("shkd_contractinfo").getString("shkd_contractamount"));
        assertEquals(501L, Store.load("conm_salcontract", 3L).getDynamicObject("shkd_contractinfo").getPkValue());
        assertEquals(4, Store.table("shkd_contractinfo").size());
    }
}
