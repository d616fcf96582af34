/*
 * Opens a sales rebate bill and draws from sales outbound bills to check the draw list's filter.
 * With an org on the bill, only bills whose entry warehouse belongs to that org are listed, and an
 * existing filter is joined to that condition with "and". Without an org, the filter passes
 * unchanged.
 */
package shkd.scmc.im.plugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class SaloutbillToRebatePluginTest {
    @Test
    void drawListKeepsWarehousesOfTheTargetOrgAddedToAnExistingFilterOrSet() {
        // Warehouse 11 is in org 100 and warehouse 21 in org 200. Bill 3 has status A, which shows
        // that the org condition alone does not filter on status.
        Runner.run("""
                {"data": {"bos_org": [{"id": 100}, {"id": 200}],
                   "bd_warehouse": [{"id": 11, "org": "@bos_org:100"}, {"id": 21, "org": "@bos_org:200"}],
                   "im_saloutbill": [{"id": 1, "billstatus": "C", "billentry": [{"id": 101, "warehouse": "@bd_warehouse:11"}]},
                     {"id": 2, "billstatus": "C", "billentry": [{"id": 201, "warehouse": "@bd_warehouse:21"}]},
                     {"id": 3, "billstatus": "A", "billentry": [{"id": 301, "warehouse": "@bd_warehouse:11"}]}]},
                 "steps": [{"do": "open", "form": "shkd_salesrebate", "data": {"org": "@bos_org:100"}},
                           {"do": "draw", "source": "im_saloutbill"},
                           {"do": "draw", "source": "im_saloutbill", "filter": ["billstatus", "=", "C"]},
                           {"do": "open", "form": "shkd_salesrebate"},
                           {"do": "draw", "source": "im_saloutbill", "filter": ["billstatus", "=", "C"]}]}""");
        // Bill 2 drops out because its warehouse is in org 200. In the final draw the new form has
        // no org, so bill 2 appears again.
        assertEquals(List.of("[shkd_salesrebate] form opened with new data {org=@bos_org:100}",
                "[shkd_salesrebate] draw list of im_saloutbill where billentry.warehouse.org = 100:",
                "[shkd_salesrebate]   {id=1, billstatus=C} billentry={id=101, warehouse=@bd_warehouse:11}",
                "[shkd_salesrebate]   {id=3, billstatus=A} billentry={id=301, warehouse=@bd_warehouse:11}",
                "[shkd_salesrebate] draw list of im_saloutbill where billstatus = C and (billentry.warehouse.org = 100):",
                "[shkd_salesrebate]   {id=1, billstatus=C} billentry={id=101, warehouse=@bd_warehouse:11}",
                "[shkd_salesrebate] form opened with new data {}",
                "[shkd_salesrebate] draw list of im_saloutbill where billstatus = C:",
                "[shkd_salesrebate]   {id=1, billstatus=C}",
                "[shkd_salesrebate]   {id=2, billstatus=C}"), Host.shown());
    }
}
