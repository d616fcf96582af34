/*
 * Checks that a click on baritemap is cancelled while the balance form's account is a collected
 * one. Other buttons still work, and so does a click after the account is changed to one that is
 * not collected.
 */
package shkd.tmc.bei.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

/** The bank balance form's online query with OnlineQueryPlugin. */
class OnlineQueryPluginTest {
    @Test
    void onlineQueryIsCancelledOnlyForACollectedAccount() {
        // The form opens on balance 11, whose account 1 is collected. After account 2 is set on
        // the form, the same click passes, so the check follows the account shown on the form, not
        // the stored one.
        Runner.run("""
                {"data": {"bd_accountbanks": [{"id": 1, "shkd_collected": true}, {"id": 2, "shkd_collected": false}],
                   "bei_bankbalance": [{"id": 11, "billno": "IMPORT-1", "accountbank": "@bd_accountbanks:1"}]},
                 "steps": [{"do": "open", "form": "bei_bankbalance", "id": 11},
                   {"do": "click", "item": "baritemap"}, {"do": "click", "item": "barrefresh"},
                   {"do": "set", "field": "accountbank", "value": "@bd_accountbanks:2"}, {"do": "click", "item": "baritemap"}]}""");
        // The whole output is compared in order, so a cancelled click must leave no other line.
        assertEquals(List.of("[bei_bankbalance] form opened on {id=11, billno=IMPORT-1, accountbank=@bd_accountbanks:1}",
                "[bei_bankbalance] click on baritemap cancelled",
                "[bei_bankbalance] clicked barrefresh",
                "[bei_bankbalance] value accountbank = @bd_accountbanks:2",
                "[bei_bankbalance] clicked baritemap"), Host.shown());
    }
}
