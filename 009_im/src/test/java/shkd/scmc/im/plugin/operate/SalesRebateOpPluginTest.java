/*
 * Submits three sales rebate bills and checks that bills 2 and 3 are stopped with the empty rebate
 * type error, one having a blank shkd_type and one lacking it, while bill 1 is submitted.
 */
package shkd.scmc.im.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class SalesRebateOpPluginTest {
    @Test
    void submitStopsOnlyTheBillsWithoutARebateType() {
        Runner.load("""
                {"data": {"shkd_salesrebate": [{"id": 1, "billstatus": "A", "shkd_type": "A"},
                  {"id": 2, "billstatus": "A", "shkd_type": " "}, {"id": 3, "billstatus": "A"}]}}""");
        Runner.step(Map.of("do", "operate", "op", "submit", "entity", "shkd_salesrebate", "ids", List.of(1L, 2L, 3L)));
        // Each failed bill adds one error, the message joins them with "; ", and only bill 1 is in
        // successPkIds.
        assertEquals("operation submit on shkd_salesrebate: success=false, successPkIds=[1], message=返利类型不能为空; 返利类型不能为空, "
                + "infos=[Error 2: 返利类型不能为空, Error 3: 返利类型不能为空]", Host.shown().get(0));
        // Bill 1 moves to status B, and the rejected bills stay at A.
        assertEquals(List.of("B", "A", "A"), List.of(Store.load("shkd_salesrebate", 1L).get("billstatus"),
                Store.load("shkd_salesrebate", 2L).get("billstatus"), Store.load("shkd_salesrebate", 3L).get("billstatus")));
    }
}
