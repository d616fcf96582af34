/*
 * Checks that submitting payable bills refuses a bill whose guarantee type is guarantee and which
 * has no surety entries, while the other bills of the same batch are submitted.
 */
package shkd.tmc.cdm.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class PayablebillOpPluginTest {
    // Only the guarantee bill without surety entries is stopped; a bill with no type is not checked.
    @Test
    void guaranteeBillWithoutSuretyIsRefused() {
        // Bill 2 has one surety entry, bill 3 is credit, and bill 4 has no type.
        Runner.run("""
                {"data": {"cdm_payablebill": [
                  {"id": 1, "billstatus": "A", "paybilltype": "guarantee"},
                  {"id": 2, "billstatus": "A", "paybilltype": "guarantee", "entry_surety": [{"suretyamount": 2000}]},
                  {"id": 3, "billstatus": "A", "paybilltype": "credit"},
                  {"id": 4, "billstatus": "A"}]},
                 "steps": [{"do": "operate", "op": "submit", "entity": "cdm_payablebill", "ids": [1, 2, 3, 4]}]}""");
        // One refused bill makes success false for the batch, yet bills 2 to 4 are listed as
        // succeeded. The error message says that when the guarantee is a deposit, the deposit
        // entries must not be empty.
        assertEquals(List.of("operation submit on cdm_payablebill: success=false, successPkIds=[2, 3, 4], "
                + "message=担保方式为保证金时,保证金分录不能为空, infos=[Error 1: 担保方式为保证金时,保证金分录不能为空]"), Host.shown());
        // Bill 1 stays in A while the others move to B, so the refusal does not hold back the
        // rest.
        assertEquals("[A, B, B, B]", Store.table("cdm_payablebill").stream().map(o -> o.getString("billstatus")).collect(Collectors.toList()).toString());
    }
}
