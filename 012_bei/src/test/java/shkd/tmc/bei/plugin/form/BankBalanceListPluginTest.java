/*
 * Checks the bank balance list's addbyacct operation. After the list is opened and refreshed,
 * addbyacct is expected to succeed and show the hand-entry balance form as a modal with empty new
 * data. It reuses the other test's DATA.
 */
package shkd.tmc.bei.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

/** The bank balance list with BankBalanceListPlugin: addbyacct opens the hand-entered balance form. */
class BankBalanceListPluginTest {
    @Test
    void addByAccountOpensTheBalanceFormAsAModal() {
        // DATA is wrapped in braces and given list steps, and only the first five shown lines are
        // compared.
        Runner.run("{" + AcctBlanceAddFormPluginTest.DATA + """
                , "steps": [{"do": "open", "list": "bei_bankbalance"}, {"do": "formop", "op": "refresh"}, {"do": "formop", "op": "addbyacct"}]}""");
        assertEquals(List.of("[bei_bankbalance] list opened",
                "[bei_bankbalance] operation refresh: success=true, successPkIds=[], message=null, infos=[]",
                "[bei_bankbalance] operation addbyacct: success=true, successPkIds=[], message=null, infos=[]",
                "[bei_bankbalance] shows form shkd_acctbalanceadd",
                "[shkd_acctbalanceadd] form opened with new data {} Modal"), Host.shown().subList(0, 5));
    }
}
