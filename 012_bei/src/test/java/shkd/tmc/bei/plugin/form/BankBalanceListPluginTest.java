package shkd.tmc.bei.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

/** The bank balance list (J37) with BankBalanceListPlugin: addbyacct opens the hand-entered balance form. */
class BankBalanceListPluginTest {
    @Test
    void addByAccountOpensTheBalanceFormAsAModalThatReturnsToTheList() {
        Runner.run("{" + AcctBlanceAddFormPluginTest.DATA + """
                , "steps": [{"do": "open", "list": "bei_bankbalance"}, {"do": "formop", "op": "refresh"}, {"do": "formop", "op": "addbyacct"},
                  {"do": "set", "field": "bizdate", "value": "2024-03-02"}, {"do": "set", "field": "accountbank", "value": "@bd_accountbanks:1"},
                  {"do": "set", "field": "amount", "value": 720.00}, {"do": "formop", "op": "save"}]}""");
        List<String> shown = Host.shown();
        assertEquals(List.of("[bei_bankbalance] list opened",
                "[bei_bankbalance] operation refresh: success=true, successPkIds=[], message=null, infos=[]",
                "[bei_bankbalance] operation addbyacct: success=true, successPkIds=[], message=null, infos=[]",
                "[bei_bankbalance] shows form shkd_acctbalanceadd",
                "[shkd_acctbalanceadd] form opened with new data {} Modal"), shown.subList(0, 5));
        assertEquals("[shkd_acctbalanceadd] closed, returning {isSuccess=true}", shown.get(shown.size() - 1));
    }
}
