package shkd.tmc.bei.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

/** The bank balance form's online query (J38) with OnlineQueryPlugin. */
class OnlineQueryPluginTest {
    @Test
    void onlineQueryIsCancelledOnlyForACollectedAccount() {
        Runner.run("""
                {"data": {"am_accountbank": [{"id": 1, "shkd_collected": true}, {"id": 2, "shkd_collected": false}]},
                 "steps": [{"do": "open", "form": "bei_bankbalance", "data": {"accountbank": "@am_accountbank:1"}},
                   {"do": "click", "item": "baritemap"}, {"do": "click", "item": "barrefresh"},
                   {"do": "set", "field": "accountbank", "value": "@am_accountbank:2"}, {"do": "click", "item": "baritemap"}]}""");
        assertEquals(List.of("[bei_bankbalance] form opened with new data {accountbank=@am_accountbank:1}",
                "[bei_bankbalance] click on baritemap cancelled",
                "[bei_bankbalance] clicked barrefresh",
                "[bei_bankbalance] value accountbank = @am_accountbank:2",
                "[bei_bankbalance] clicked baritemap"), Host.shown());
    }
}
