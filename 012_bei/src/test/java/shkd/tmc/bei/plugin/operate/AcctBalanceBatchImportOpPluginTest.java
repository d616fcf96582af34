/*
 * Checks the batch import of bank balances. Each test formats its rows into the ACCOUNTS scenario,
 * runs one import step, and compares the stored or refused message for each row. It then loads
 * stored rows back to check the fields the import fills in itself.
 */
package shkd.tmc.bei.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Host;
import kdhost.Runner;
import kdhost.Store;

class AcctBalanceBatchImportOpPluginTest {
    /**
     * User 1 belongs to org 100. A1 meets every condition and has only CNY. A2 belongs to org 200.
     * A3 has no bank interface. A4 is a clearinghouse, and A5 is not collected. No account carries
     * USD.
     */
    private static final String ACCOUNTS = """
            {"user": {"id": 1, "orgs": [100]},
             "data": {
              "bos_org": [{"id": 100}, {"id": 200}],
              "bd_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
              "bd_accountbanks": [
                {"id": 1, "number": "A1", "bankaccountnumber": "A1", "company": "@bos_org:100", "issetbankinterface": true, "finorgtype": "bank", "shkd_collected": true, "currency": [{"fbasedataid": "@bd_currency:1"}]},
                {"id": 2, "number": "A2", "bankaccountnumber": "A2", "company": "@bos_org:200", "issetbankinterface": false, "shkd_collected": false, "currency": [{"fbasedataid": "@bd_currency:1"}]},
                {"id": 3, "number": "A3", "bankaccountnumber": "A3", "company": "@bos_org:100", "issetbankinterface": false, "shkd_collected": false, "currency": [{"fbasedataid": "@bd_currency:1"}]},
                {"id": 4, "number": "A4", "bankaccountnumber": "A4", "company": "@bos_org:100", "issetbankinterface": true, "finorgtype": "clearinghouse", "shkd_collected": true, "currency": [{"fbasedataid": "@bd_currency:1"}]},
                {"id": 5, "number": "A5", "bankaccountnumber": "A5", "company": "@bos_org:100", "issetbankinterface": true, "finorgtype": "bank", "shkd_collected": false, "currency": [{"fbasedataid": "@bd_currency:1"}]}]},
             "steps": [{"do": "import", "entity": "bei_bankbalance", "rows": [%s]}]}""";

    /**
     * Builds one row that names the account by bankaccountnumber and the currency by number,
     * leaving the currency out when it is null. balances is either empty or a JSON fragment that
     * starts with a comma.
     */
    private static String row(String account, String currency, String date, String balances) {
        return "{\"accountbank\": {\"bankaccountnumber\": \"" + account + "\"}" + (currency == null ? "" : ", \"currency\": {\"number\": \"" + currency + "\"}")
                + ", \"bizdate\": \"" + date + "\"" + balances + "}";
    }

    /**
     * The rows are joined with commas into the %s of the steps' rows array.
     */
    private static List<String> imported(String... rows) {
        Runner.run(ACCOUNTS.formatted(String.join(",", rows)));
        return Host.shown();
    }

    @Test
    void goodRowsAreStoredAndCompletedOthersRefused() {
        // Row 2 names an unknown account, row 3 a future date, and row 4 no currency. Rows 1 and 5
        // are valid.
        List<String> shown = imported(row("A1", "CNY", "2024-05-31", ", \"amount\": 1200.50"), row("A9", "CNY", "2024-05-31", ", \"amount\": 1"),
                row("A1", "CNY", "2999-01-01", ", \"amount\": 1"), row("A1", null, "2024-05-31", ", \"amount\": 1"),
                row("A1", "CNY", "2024-05-30", ", \"amount\": 5"));
        // Refused rows take no id, so row 5 gets 100007 right after row 1's 100006. Row 4 reports
        // two messages, that the currency is empty and that A1 lacks it, so the currency check
        // goes on after the first message.
        assertEquals(List.of("import bei_bankbalance row 1: stored as id 100006",
                "import bei_bankbalance row 2 not stored: 银行账号：A9不存在。",
                "import bei_bankbalance row 3 not stored: 结束日期不能大于系统当前日期。",
                "import bei_bankbalance row 4 not stored: 币别不能为空。 当前银行账户【A1】不包含该币别。",
                "import bei_bankbalance row 5: stored as id 100007"), shown);
        DynamicObject b = Store.load("bei_bankbalance", 100006L);
        // The company comes from account A1. valibalance is copied from the amount 1200.50,
        // freezebalance defaults to 0, and creator and modifier are user 1.
        assertEquals("1 1 100 2024-05-31 1200.50 1200.50 0 import 1 1", Stream.of("accountbank", "currency", "company", "bizdate", "amount",
                "valibalance", "freezebalance", "datasource", "creator", "modifier").map(b::getString).collect(Collectors.joining(" ")));
        // The bill number ends with the record's own id, and both timestamps are set.
        assertTrue(b.getString("billno").matches("IMPORT-\\d+-100006") && b.getDate("createtime") != null && b.getDate("modifytime") != null);
        // Two rows stored in the same import get different bill numbers.
        assertNotEquals(b.getString("billno"), Store.load("bei_bankbalance", 100007L).getString("billno"));
    }

    // The account checks stop at the first that fails; the currency must be one of the account's; a date
    // that is no yyyy-MM-dd date counts as missing; one balance given is copied into the other.
    @Test
    void accountCurrencyDateAndBalanceChecks() {
        // Rows 1 to 4 each use one rejected account. Row 5 uses a currency A1 lacks, row 6 a slash
        // date, and row 7 no balance. Row 8 gives only valibalance.
        List<String> shown = imported(row("A2", "CNY", "2024-05-31", ", \"amount\": 1"), row("A3", "CNY", "2024-05-31", ", \"amount\": 1"),
                row("A4", "CNY", "2024-05-31", ", \"amount\": 1"), row("A5", "CNY", "2024-05-31", ", \"amount\": 1"),
                row("A1", "USD", "2024-05-31", ", \"amount\": 1"), row("A1", "CNY", "2024/05/31", ", \"amount\": 1"),
                row("A1", "CNY", "2024-05-31", ""), row("A1", "CNY", "2024-05-30", ", \"valibalance\": 77"));
        // A2 also has no bank interface and is not collected, yet only the permission message
        // appears.
        assertEquals(List.of("import bei_bankbalance row 1 not stored: 无银行账户：A2使用权限，不允许手工导入余额。",
                "import bei_bankbalance row 2 not stored: 银行账号：A3不为银企接口，请使用普通账户余额导入功能。",
                "import bei_bankbalance row 3 not stored: 银行账户：A4是内部账户，不允许手工导入余额。",
                "import bei_bankbalance row 4 not stored: 银行账户：A5不为被归集银企账户，不允许手工导入余额。",
                "import bei_bankbalance row 5 not stored: 当前银行账户【A1】不包含该币别。",
                "import bei_bankbalance row 6 not stored: 日期不能为空。",
                "import bei_bankbalance row 7 not stored: 当前余额和可用余额必须填写其一。",
                "import bei_bankbalance row 8: stored as id 100006"), shown);
        // Row 8's valibalance of 77 is copied into amount. It gets id 100006 because rows 1 to 7
        // were all refused.
        assertEquals("77 77", Store.load("bei_bankbalance", 100006L).getString("amount") + " " + Store.load("bei_bankbalance", 100006L).getString("valibalance"));
    }
}
