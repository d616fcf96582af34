package shkd.imc.sim.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class OriginalBillPluginTest {
    @Test
    void openinvoiceCancelledWithATipOnlyWhenAlreadyInvoiced() {
        Runner.run("""
                {"data": {"sim_original_bill": [{"id": 1, "shkd_checkboxfield_ykp": "1"}, {"id": 2, "shkd_checkboxfield_ykp": false}]},
                 "steps": [{"do": "open", "form": "sim_original_bill", "id": 1},
                           {"do": "click", "item": "openinvoice"}, {"do": "click", "item": "save"},
                           {"do": "open", "form": "sim_original_bill", "id": 2}, {"do": "click", "item": "openinvoice"}]}""");
        // Bill 1's flag is the string "1" and counts as invoiced, so only its openinvoice click is
        // cancelled with a tip. The save click on the same bill still goes through.
        assertEquals(List.of("[sim_original_bill] form opened on {id=1, shkd_checkboxfield_ykp=1}",
                "[sim_original_bill] tip: 初始化已开票，无法进行一键开票",
                "[sim_original_bill] click on openinvoice cancelled",
                "[sim_original_bill] clicked save",
                "[sim_original_bill] form opened on {id=2, shkd_checkboxfield_ykp=false}",
                "[sim_original_bill] clicked openinvoice"), Host.shown());
    }
}
