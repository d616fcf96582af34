/*
 * Opens a new sales rebate bill for org 100 with a customer type put into %s, then sets a
 * customer, the rebate date and another customer, and checks the values the host reports. For a
 * customer with an enabled proportion, the bill sums the matching bills, applies the proportion
 * and fills the receivable, actual and difference amounts. A customer without a proportion gets a
 * tip instead.
 */
package shkd.scmc.im.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class SalesRebateBillPluginTest {
    /**
     * Bills 11 and 12 of customer 1 give 4000 + 6000 = 10000 for the rebate date set below. Bill
     * 13, dated one day before bill 11, is left out, and bill 14 belongs to customer 2. Proportion
     * 0.02 then gives 10000 × 0.02 = 200.00.
     */
    private static final String DATA = """
            {"data": {"bos_org": [{"id": 100}], "bd_customer": [{"id": 1, "name": "Acme"}, {"id": 2, "name": "Globex"}],
               "ar_finarbill": [{"id": 11, "asstact": "@bd_customer:1", "org": "@bos_org:100", "bizdate": "2023-03-31", "settlelocalamt": 4000},
                 {"id": 12, "asstact": "@bd_customer:1", "org": "@bos_org:100", "bizdate": "2024-03-31", "settlelocalamt": 6000},
                 {"id": 13, "asstact": "@bd_customer:1", "org": "@bos_org:100", "bizdate": "2023-03-30", "settlelocalamt": 9000},
                 {"id": 14, "asstact": "@bd_customer:2", "org": "@bos_org:100", "bizdate": "2024-01-01", "settlelocalamt": 500}],
               "ap_finapbill": [{"id": 31, "asstact": "@bd_customer:1", "org": "@bos_org:100", "bizdate": "2024-01-01", "settleamountbase": 700}],
               "shkd_cus_proportion": [{"id": 21, "shkd_cus": "@bd_customer:1", "org": "@bos_org:100", "shkd_rebate": 0.02, "status": "C",
                 "enable": "1", "shkd_enable_time": "2020-01-01", "shkd_expire_time": "2099-12-31"}]},
             "steps": [{"do": "open", "form": "shkd_salesrebate", "data": {"org": "@bos_org:100", "shkd_cus_type": "%s"}},
                       {"do": "set", "field": "shkd_cus", "value": "@bd_customer:1"},
                       {"do": "set", "field": "shkd_rebate_date", "value": "2024-03-31"},
                       {"do": "set", "field": "shkd_cus", "value": "@bd_customer:2"}]}""";

    @Test
    void customerWithAProportionGetsTheAmountsAndOneWithoutGetsATip() {
        Runner.run(DATA.formatted("bd_customer"));
        // Amounts are reported only once the rebate date is set, not when customer 1 is first
        // chosen. Switching to customer 2 gives only the tip, since no proportion row names that
        // customer.
        assertEquals(List.of("[shkd_salesrebate] form opened with new data {org=@bos_org:100, shkd_cus_type=bd_customer}",
                "[shkd_salesrebate] value shkd_cus = @bd_customer:1",
                "[shkd_salesrebate] value shkd_rebate_date = 2024-03-31",
                "[shkd_salesrebate] value shkd_payment_amount = 10000",
                "[shkd_salesrebate] value shkd_rebate = 0.02",
                "[shkd_salesrebate] value shkd_receivable_amount = 200.00",
                "[shkd_salesrebate] value shkd_actually_amount = 200.00",
                "[shkd_salesrebate] value shkd_difference_amount = 0",
                "[shkd_salesrebate] value shkd_cus = @bd_customer:2",
                "[shkd_salesrebate] tip: Globex无可用计提比例"), Host.shown());
    }

    @Test
    void supplierSumsPayablesAndOtherTypesSumNothing() {
        Runner.run(DATA.formatted("bd_supplier"));
        // Index 3 is the payment amount line, after the open line and the two set lines. With
        // bd_supplier, payable bill 31 gives 700.
        assertEquals("[shkd_salesrebate] value shkd_payment_amount = 700", Host.shown().get(3));
        // 700 × 0.02 = 14.00.
        assertEquals("[shkd_salesrebate] value shkd_receivable_amount = 14.00", Host.shown().get(5));
        Runner.run(DATA.formatted("bd_other"));
        // A customer type other than bd_customer or bd_supplier sums to 0.
        assertEquals("[shkd_salesrebate] value shkd_payment_amount = 0", Host.shown().get(3));
    }
}
