/*
 * Checks the budget check on sales order submit. It works like the purchase check but uses the
 * shkd_saleamount budget on the project. Each test loads orders and projects, submits a batch, and
 * compares the host's output line.
 */
package shkd.scmc.sm.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class SaleBillOpPluginTest {
    // Orders of org 031 and with no org pass unchecked; a project with no budget has 0 remaining.
    @Test
    void submitWarnsForOrg030ProjectsOverBudgetOnly() {
        // P1's 1000 less order 10's 600 (status B) leaves 400, and order 11's 500 goes over it.
        // P2's 1000 fits in 5000. P3 has no budget, so 10 goes over 0. Orders 12 and 13 ask for
        // 9999 and 8888 on P1 and get no warning.
        Runner.run("""
                {"data": {
                  "bos_org": [{"id": 30, "number": "030"}, {"id": 31, "number": "031"}],
                  "bd_project": [{"id": 1, "name": "P1", "shkd_saleamount": 1000}, {"id": 2, "name": "P2", "shkd_saleamount": 5000}, {"id": 3, "name": "P3"}],
                  "sm_salorder": [
                    {"id": 10, "billstatus": "B", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:1", "amount": 600}]},
                    {"id": 11, "billstatus": "A", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:1", "amount": 500},
                      {"project": "@bd_project:2", "amount": 1000}, {"project": "@bd_project:3", "amount": 10}]},
                    {"id": 12, "billstatus": "A", "org": "@bos_org:31", "billentry": [{"project": "@bd_project:1", "amount": 9999}]},
                    {"id": 13, "billstatus": "A", "billentry": [{"project": "@bd_project:1", "amount": 8888}]}]},
                 "steps": [{"do": "operate", "op": "submit", "entity": "sm_salorder", "ids": [11, 12, 13]}]}""");
        // All three ids succeed, and the warnings appear as infos, so the check does not stop the
        // submit.
        assertEquals(List.of("operation submit on sm_salorder: success=true, successPkIds=[11, 12, 13], message=null, "
                + "infos=[Warning 11: P1可用费用金额不足,项目可用余额为400.00, Warning 11: P3可用费用金额不足,项目可用余额为0.00]"), Host.shown());
    }

    // Each order of a batch is checked on its own projects: the second order, on P2 only, is not warned for P1.
    @Test
    void eachOrderOfABatchIsCheckedOnItsOwnProjects() {
        // Org 029 is checked. P1's budget of 500 is less than order 11's 600, and no stored order
        // uses P1.
        Runner.run("""
                {"data": {
                  "bos_org": [{"id": 29, "number": "029"}],
                  "bd_project": [{"id": 1, "name": "P1", "shkd_saleamount": 500}, {"id": 2, "name": "P2", "shkd_saleamount": 1000}],
                  "sm_salorder": [
                    {"id": 11, "billstatus": "A", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:1", "amount": 600}]},
                    {"id": 12, "billstatus": "A", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:2", "amount": 100}]}]},
                 "steps": [{"do": "operate", "op": "submit", "entity": "sm_salorder", "ids": [11, 12]}]}""");
        // Only the first shown line is read, cut down to its infos list.
        assertEquals("[Warning 11: P1可用费用金额不足,项目可用余额为500.00]", Host.shown().get(0).replaceAll(".*infos=", ""));
    }
}
