/*
 * Checks the budget check that runs when purchase orders are submitted or saved. Each test loads
 * orgs, projects with a shkd_procureamount budget and orders with entries, runs one operate step,
 * and then compares the lines the host showed and the stored bill statuses. The expected warnings
 * show how much budget remains for a project: its budget minus the entry amounts of orders in
 * status B or C. An order over budget is only warned; it still goes through.
 */
package shkd.scmc.pm.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class PurorderBillOpPluginTest {
    /**
     * Runs one scenario and returns the lines the host collected during it, so each call gives
     * that run's output for the test to compare.
     */
    private static List<String> run(String json) {
        Runner.run(json);
        return Host.shown();
    }

    // A project with no budget has 0 remaining.
    @Test
    void submitWarnsOncePerProjectOverBudgetForOrg030Only() {
        // P1 starts at 1000, and audited order 10 uses 600, so 400 remains. Order 11's two P1
        // entries add up to 300 + 200 = 500, which is more than 400, and the expected output has
        // one P1 warning, not two. P2's 1000 fits in 5000. The entry with no project is skipped.
        // P3 has no budget, so its 10 warns. Order 12 of org 031 asks for 9999 and is not warned.
        List<String> shown = run("""
                {"data": {
                  "bos_org": [{"id": 30, "number": "030"}, {"id": 31, "number": "031"}],
                  "bd_project": [{"id": 1, "name": "P1", "shkd_procureamount": 1000}, {"id": 2, "name": "P2", "shkd_procureamount": 5000}, {"id": 3, "name": "P3"}],
                  "pm_purorderbill": [
                    {"id": 10, "billstatus": "C", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:1", "amount": 600}]},
                    {"id": 11, "billstatus": "A", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:1", "amount": 300},
                      {"project": "@bd_project:1", "amount": 200}, {"project": "@bd_project:2", "amount": 1000}, {"amount": 50}, {"project": "@bd_project:3", "amount": 10}]},
                    {"id": 12, "billstatus": "A", "org": "@bos_org:31", "billentry": [{"project": "@bd_project:1", "amount": 9999}]}]},
                 "steps": [{"do": "operate", "op": "submit", "entity": "pm_purorderbill", "ids": [11, 12]}]}""");
        // Both ids are in successPkIds and success stays true, so the warnings come back as infos
        // and do not block the submit. The text says the project's available amount is too low and
        // gives what remains with two decimals.
        assertEquals(List.of("operation submit on pm_purorderbill: success=true, successPkIds=[11, 12], message=null, "
                + "infos=[Warning 11: P1可用费用金额不足,项目可用余额为400.00, Warning 11: P3可用费用金额不足,项目可用余额为0.00]"), shown);
        // Order 10 stays audited (C), while orders 11 and 12 move from A to B.
        assertEquals("[C, B, B]", Store.table("pm_purorderbill").stream().map(o -> o.getString("billstatus")).collect(Collectors.toList()).toString());
    }

    // Only entries of submitted (B) or audited (C) orders on the same entry's project reduce the budget;
    // an amount equal to what remains passes, one cent more warns.
    @Test
    void remainingCountsSubmittedAndAuditedEntriesOfThatProjectOnly() {
        // %s is order 13's P1 amount. P1's remaining is 1000 − 300 (order 10, C) − 200 (order 11,
        // B) = 500. Order 12 is still in status A, so its 9999 is not counted. Order 10's 5000 on
        // P2 does not touch P1. Org 029 is checked here.
        String data = """
                {"data": {
                  "bos_org": [{"id": 29, "number": "029"}],
                  "bd_project": [{"id": 1, "name": "P1", "shkd_procureamount": 1000}, {"id": 2, "name": "P2", "shkd_procureamount": 9000}],
                  "pm_purorderbill": [
                    {"id": 10, "billstatus": "C", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:1", "amount": 300}, {"project": "@bd_project:2", "amount": 5000}]},
                    {"id": 11, "billstatus": "B", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:1", "amount": 200}]},
                    {"id": 12, "billstatus": "A", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:1", "amount": 9999}]},
                    {"id": 13, "billstatus": "A", "org": "@bos_org:29", "billentry": [{"project": "@bd_project:1", "amount": %s}]}]},
                 "steps": [{"do": "operate", "op": "save", "entity": "pm_purorderbill", "ids": [13]}]}""";
        // An amount of 500 uses exactly what remains and gives an empty infos list. The replaceAll
        // keeps only the text after "infos=".
        assertEquals("[]", run(data.formatted("500")).get(0).replaceAll(".*infos=", ""));
        // At 500.01 the amount is one cent over, so the order is warned with 500.00 remaining.
        assertEquals("[Warning 13: P1可用费用金额不足,项目可用余额为500.00]", run(data.formatted("500.01")).get(0).replaceAll(".*infos=", ""));
    }

    // Each order of a batch is checked on its own projects: the second order, on P2 only, is not warned for P1.
    @Test
    void eachOrderOfABatchIsCheckedOnItsOwnProjects() {
        // P1's budget is 500 and order 11 asks for 600. Order 12's 100 fits P2's 1000.
        List<String> shown = run("""
                {"data": {
                  "bos_org": [{"id": 30, "number": "030"}],
                  "bd_project": [{"id": 1, "name": "P1", "shkd_procureamount": 500}, {"id": 2, "name": "P2", "shkd_procureamount": 1000}],
                  "pm_purorderbill": [
                    {"id": 11, "billstatus": "A", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:1", "amount": 600}]},
                    {"id": 12, "billstatus": "A", "org": "@bos_org:30", "billentry": [{"project": "@bd_project:2", "amount": 100}]}]},
                 "steps": [{"do": "operate", "op": "submit", "entity": "pm_purorderbill", "ids": [11, 12]}]}""");
        // No stored order uses P1, so the remaining amount reported is the full budget of 500.00.
        assertEquals("[Warning 11: P1可用费用金额不足,项目可用余额为500.00]", shown.get(0).replaceAll(".*infos=", ""));
    }
}
