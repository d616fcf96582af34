/*
 * Runs one list scenario twice, differing only in the user's allOrgs flag put into the %s slot,
 * and compares the rows and F7 choices the host shows. Without all orgs, both the list page and
 * the org.id picker are filtered to the user's orgs 100 and 300. With all orgs, neither gets a
 * filter.
 */
package shkd.fi.cas.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

class ClaimBillListPluginTest {
    private static final String SCENARIO = """
            {"user": {"id": 7, "name": "zhang", "orgs": [100, 300], "allOrgs": %s},
             "data": {"bos_org": [{"id": 100}, {"id": 200}, {"id": 300}],
                      "cas_claimbill": [{"id": 1, "org": "@bos_org:100"}, {"id": 2, "org": "@bos_org:200"}, {"id": 3, "org": "@bos_org:300"}]},
             "steps": [{"do": "open", "list": "cas_claimbill"}, {"do": "page"}, {"do": "f7", "field": "org.id"}]}""";

    @Test
    void listAndOrgPickerShowOnlyPermittedOrgsUnlessTheUserHasAll() {
        // Claim bill 2 belongs to org 200, outside the user's orgs, so it drops from the page, and
        // org 200 drops from the picker.
        Runner.run(SCENARIO.formatted("false"));
        assertEquals(List.of("[cas_claimbill] list opened",
                "[cas_claimbill] rows from 0 where [org.id in [100, 300]]:",
                "[cas_claimbill]   {id=1, org=100}",
                "[cas_claimbill]   {id=3, org=300}",
                "[cas_claimbill] F7 org.id offers bos_org where [id in [100, 300]]:",
                "[cas_claimbill]   {id=100}",
                "[cas_claimbill]   {id=300}"), Host.shown());

        Runner.run(SCENARIO.formatted("true"));
        // Only the second run's lines appear here, so each run starts with an empty shown list.
        assertEquals(List.of("[cas_claimbill] list opened",
                "[cas_claimbill] rows from 0:",
                "[cas_claimbill]   {id=1, org=100}",
                "[cas_claimbill]   {id=2, org=200}",
                "[cas_claimbill]   {id=3, org=300}",
                "[cas_claimbill] F7 org.id offers bos_org:",
                "[cas_claimbill]   {id=100}",
                "[cas_claimbill]   {id=200}",
                "[cas_claimbill]   {id=300}"), Host.shown());
    }
}
