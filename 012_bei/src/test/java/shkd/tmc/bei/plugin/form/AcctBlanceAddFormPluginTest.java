/*
 * Checks the form for entering a bank balance by hand. It covers required fields, the account
 * picker's filter, the currency taken from the account, the lookup of an existing balance, and
 * overwriting that balance only after a Yes answer. Each scenario runs open, set, f7, formop and
 * confirm steps on the shared DATA. Assertions pick slices of Host.shown() by position, so any
 * line added or removed earlier in a scenario moves the indexes.
 */
package shkd.tmc.bei.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Host;
import kdhost.Runner;
import kdhost.Show;
import kdhost.Store;

/** The hand-entered balance form with AcctBlanceAddFormPlugin, driven through the form steps. */
class AcctBlanceAddFormPluginTest {
    /**
     * This is a JSON fragment without outer braces: callers wrap it in "{" and append their steps,
     * and BankBalanceListPluginTest reuses it. User 7 belongs to org 100. Accounts 1 and 2 meet
     * every picker condition. Account 3 is not collected, account 4 belongs to org 200, and
     * account 5 is a clearinghouse. Account 1 has only currency 1, while account 2 has currencies
     * 1 and 2 and bank 9. Balance 11 already exists for account 1, currency 1, on 2024-03-01.
     */
    static final String DATA = """
            "user": {"id": 7, "name": "zhang", "orgs": [100]},
            "data": {"bos_org": [{"id": 100, "number": "C100"}, {"id": 200, "number": "C200"}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "RMB"}, {"id": 2, "number": "USD", "name": "USD"}],
              "bd_accountbanks": [
                {"id": 1, "bankaccountnumber": "6222001", "company": "@bos_org:100", "issetbankinterface": true, "shkd_collected": true,
                 "finorgtype": "bank", "acctstatus": "normal", "defaultcurrency": "@bd_currency:1", "currency": [{"fbasedataid": "@bd_currency:1"}]},
                {"id": 2, "bankaccountnumber": "6227002", "company": "@bos_org:100", "bank": "@bd_finorginfo:9", "issetbankinterface": true,
                 "shkd_collected": true, "finorgtype": "bank", "acctstatus": "normal", "defaultcurrency": "@bd_currency:1",
                 "currency": [{"fbasedataid": "@bd_currency:1"}, {"fbasedataid": "@bd_currency:2"}]},
                {"id": 3, "company": "@bos_org:100", "issetbankinterface": true, "shkd_collected": false, "finorgtype": "bank", "acctstatus": "normal"},
                {"id": 4, "company": "@bos_org:200", "issetbankinterface": true, "shkd_collected": true, "finorgtype": "bank", "acctstatus": "normal"},
                {"id": 5, "company": "@bos_org:100", "issetbankinterface": true, "shkd_collected": true, "finorgtype": "clearinghouse", "acctstatus": "normal"}],
              "bei_bankbalance": [{"id": 11, "billno": "IMPORT-1", "accountbank": "@bd_accountbanks:1", "company": "@bos_org:100",
                "currency": "@bd_currency:1", "bizdate": "2024-03-01", "amount": 500, "valibalance": 480, "freezebalance": 20, "lstbalance": 500}]}""";

    @Test
    void saveRefusesAnEmptyAccountOrAmountThenStoresANewBalance() {
        // The order of steps matters. Saving an empty form is refused, and picking a currency
        // before an account is cancelled. Then the account list is opened, the date and account 2
        // are set, and its currencies are offered. After USD is chosen, a save with no amount is
        // refused. Setting 800 then lets the save close the form.
        Runner.run("{" + DATA + """
                , "steps": [{"do": "open", "form": "shkd_acctbalanceadd"}, {"do": "formop", "op": "save"}, {"do": "f7", "field": "currency"},
                  {"do": "f7", "field": "accountbank"}, {"do": "set", "field": "bizdate", "value": "2024-03-02"},
                  {"do": "set", "field": "accountbank", "value": "@bd_accountbanks:2"}, {"do": "f7", "field": "currency"},
                  {"do": "set", "field": "currency", "value": "@bd_currency:2"}, {"do": "formop", "op": "save"},
                  {"do": "set", "field": "amount", "value": 800.00}, {"do": "formop", "op": "save"}]}""");
        List<String> shown = Host.shown();
        // An empty account gives the same tip twice: once for the save, which is then cancelled,
        // and once for the currency F7, which is refused.
        assertEquals(List.of("[shkd_acctbalanceadd] tip: 银行账户为空，请选择银行账户。", "[shkd_acctbalanceadd] operation save cancelled",
                "[shkd_acctbalanceadd] tip: 银行账户为空，请选择银行账户。", "[shkd_acctbalanceadd] F7 currency cancelled"), shown.subList(4, 8));
        // The account filter keeps bank-interface, collected accounts in the user's orgs that are
        // not clearinghouses and have normal status, which leaves accounts 1 and 2.
        assertTrue(shown.get(8).endsWith("offers bd_accountbanks where [issetbankinterface = 1 and (shkd_collected = 1) and (company in [100])"
                + " and (finorgtype != clearinghouse) and (acctstatus = normal)]:"), shown.get(8));
        // The regex reduces each offered row to its id.
        assertEquals(List.of("1", "2"), shown.subList(9, 11).stream().map(l -> l.replaceAll(".*\\{id=(\\d+),.*", "$1")).toList());
        // Account 2's default currency 1 is filled in without firing a change event, and the
        // currency stays enabled because the account has two currencies; the currency F7 then
        // offers only those two ids.
        assertEquals(List.of("[shkd_acctbalanceadd] value bizdate = 2024-03-02",
                "[shkd_acctbalanceadd] value accountbank = @bd_accountbanks:2",
                "[shkd_acctbalanceadd] value currency = @bd_currency:1 (no change event)",
                "[shkd_acctbalanceadd] enabled currency = true",
                "[shkd_acctbalanceadd] F7 currency offers bd_currency where [id in [1, 2]]:"), shown.subList(11, 16));
        // The save is refused with the tip that the current balance is empty. Setting the amount
        // to 800.00 also writes valibalance, without a change event.
        assertEquals(List.of("[shkd_acctbalanceadd] tip: 当前余额为空，请填写当前余额。", "[shkd_acctbalanceadd] operation save cancelled",
                "[shkd_acctbalanceadd] value amount = 800.00", "[shkd_acctbalanceadd] value valibalance = 800.00 (no change event)"),
                shown.subList(19, 23));
        // The last line shows the form closing and returning isSuccess=true.
        assertEquals("[shkd_acctbalanceadd] closed, returning {isSuccess=true}", shown.get(shown.size() - 1));
        // The new balance is stored after existing record 11, at index 1.
        DynamicObject added = Store.table("bei_bankbalance").get(1);
        assertTrue(added.getString("billno").startsWith("HAND-"));
        // The checks cut out billno and everything from createtime on. The company and bank 9 come
        // from account 2. lstbalance and freezebalance stay null, datasource is hand, and creator
        // and modifier are user 7.
        assertEquals("{accountbank=@bd_accountbanks:2, company=@bos_org:100, bizdate=2024-03-02, currency=@bd_currency:2, bank=@bd_finorginfo:9, "
                + "amount=800.00, valibalance=800.00, lstbalance=null, freezebalance=null, datasource=hand, creator=7, modifier=7}",
                Show.values(added).replaceAll("billno=HAND-\\d+, |, createtime=.*", "") + "}");
    }

    @Test
    void anExistingBalanceFillsTheAmountsAndIsOverwrittenOnlyAfterYes() {
        // The date and account match stored balance 11. The amount 650 is typed after the lookup,
        // and %s is the answer to the overwrite question.
        String steps = """
                , "steps": [{"do": "open", "form": "shkd_acctbalanceadd"}, {"do": "set", "field": "bizdate", "value": "2024-03-01"},
                  {"do": "set", "field": "accountbank", "value": "@bd_accountbanks:1"}, {"do": "set", "field": "amount", "value": 650.00},
                  {"do": "formop", "op": "save"}, {"do": "confirm", "answer": "%s"}]}""";
        // First run: the answer is No.
        Runner.run("{" + DATA + steps.formatted("No"));
        List<String> shown = Host.shown();
        // Choosing account 1, which has one currency, disables the currency field. The existing
        // balance then fills the amount fields: valibalance first gets 500 copied from amount
        // without a change event, then 480 from the stored record.
        assertEquals(List.of("[shkd_acctbalanceadd] enabled currency = false", "[shkd_acctbalanceadd] value amount = 500",
                "[shkd_acctbalanceadd] value valibalance = 500 (no change event)", "[shkd_acctbalanceadd] value valibalance = 480",
                "[shkd_acctbalanceadd] value freezebalance = 20", "[shkd_acctbalanceadd] value lstbalance = 500"), shown.subList(7, 13));
        // The question asks whether to overwrite the RMB balance already stored for 2024-03-01.
        // After No, record 11 still has billno IMPORT-1.
        assertEquals(List.of("[shkd_acctbalanceadd] confirm (YesNo): 当前账户已存在2024-03-01的RMB余额，请确认是否覆盖更新？",
                "[shkd_acctbalanceadd] confirm answered No"), shown.subList(shown.size() - 2, shown.size()));
        assertEquals("IMPORT-1", Store.load("bei_bankbalance", 11L).getString("billno"));

        // Second run: the answer is Yes.
        Runner.run("{" + DATA + steps.formatted("Yes"));
        DynamicObject b = Store.load("bei_bankbalance", 11L);
        // Record 11 is updated in place, so there is still one balance. The amount and valibalance
        // take the typed 650, freeze 20 and lstbalance 500 stay as loaded, the source becomes
        // hand, and isupdate becomes 1.
        assertEquals(1, Store.table("bei_bankbalance").size());
        assertTrue(b.getString("billno").startsWith("HAND-"));
        assertEquals(List.of("650.00", "650.00", "20", "500", "hand", "1"), List.of(b.getString("amount"), b.getString("valibalance"),
                b.getString("freezebalance"), b.getString("lstbalance"), b.getString("datasource"), b.getString("isupdate")));
        assertEquals("[shkd_acctbalanceadd] closed, returning {isSuccess=true}", Host.shown().get(Host.shown().size() - 1));
    }

    // Account 3 has no default currency: the currency is cleared and left to choose, with no balance looked up yet.
    @Test
    void anAccountWithoutADefaultCurrencyLeavesTheCurrencyToChoose() {
        Runner.run("{" + DATA + """
                , "steps": [{"do": "open", "form": "shkd_acctbalanceadd"}, {"do": "set", "field": "accountbank", "value": "@bd_accountbanks:3"}]}""");
        // Only the last two lines are compared: the currency is cleared without a change event and
        // stays enabled.
        assertEquals(List.of("[shkd_acctbalanceadd] value currency = null (no change event)", "[shkd_acctbalanceadd] enabled currency = true"),
                Host.shown().subList(Host.shown().size() - 2, Host.shown().size()));
    }
}
