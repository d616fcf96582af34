/*
 * Seeds users, reimbursement levels, user-to-level relations and two accommodation trip standards,
 * then runs the bos_user save operation for users 1 to 3. Per standard entry, it reads back the
 * ids of the outtripstdctrluser rows. The expectation shows that only users whose relation points
 * at level BXJB04 are added, only to entries of trip-standard type 003 in standards carrying that
 * level, and never twice.
 */
package shkd.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kdhost.Runner;
import kdhost.Store;

class ReimbursesettOpPluginTest {
    /**
     * User 2 has two relations to level 10 (BXJB04), and user 3 only one to level 11 (BXJB01).
     * Standard 30 carries level 10 and standard 31 level 11. Standard 30 has two type-003 entries
     * (40) and one type-001 entry (41).
     */
    private static final String DATA = """
            {"data": {
              "bos_user": [{"id": 1, "number": "U1"}, {"id": 2, "number": "U2"}, {"id": 3, "number": "U3"}],
              "er_reimburselevel": [{"id": 10, "number": "BXJB04"}, {"id": 11, "number": "BXJB01"}],
              "er_reimbursesetting_rel": [{"id": 20, "user": "@bos_user:1", "reimburselevel": "@er_reimburselevel:10"},
                {"id": 21, "user": "@bos_user:2", "reimburselevel": "@er_reimburselevel:10"},
                {"id": 22, "user": "@bos_user:2", "reimburselevel": "@er_reimburselevel:10"},
                {"id": 23, "user": "@bos_user:3", "reimburselevel": "@er_reimburselevel:11"}],
              "er_tripstandardtype": [{"id": 40, "number": "003"}, {"id": 41, "number": "001"}],
              "er_tripstand_accmodation": [
                {"id": 30, "reimburselevel": [{"fbasedataid": "@er_reimburselevel:10"}],
                 "entryentity": [{"tripstandardtype": "@er_tripstandardtype:40", "outtripstdctrluser": [{"fbasedataid": "@bos_user:1"}]},
                                 {"tripstandardtype": "@er_tripstandardtype:41", "outtripstdctrluser": [{"fbasedataid": "@bos_user:1"}]},
                                 {"tripstandardtype": "@er_tripstandardtype:40", "outtripstdctrluser": []}]},
                {"id": 31, "reimburselevel": [{"fbasedataid": "@er_reimburselevel:11"}],
                 "entryentity": [{"tripstandardtype": "@er_tripstandardtype:40", "outtripstdctrluser": [{"fbasedataid": "@bos_user:1"}]}]}]}}""";

    /**
     * Returns one list per entry of the standard, in stored order, holding the user pk of each
     * outtripstdctrluser row.
     */
    private static List<List<Object>> users(long standard) {
        List<List<Object>> entries = new ArrayList<>();
        for (DynamicObject entry : Store.load("er_tripstand_accmodation", standard).getDynamicObjectCollection("entryentity")) {
            List<Object> ids = new ArrayList<>();
            entry.getDynamicObjectCollection("outtripstdctrluser").forEach(r -> ids.add(r.getDynamicObject("fbasedataid").getPkValue()));
            entries.add(ids);
        }
        return entries;
    }

    @Test
    void savingUsersAddsOnlyLevelBxjb04OnesOnceToType003EntriesOfBxjb04Standards() {
        Runner.load(DATA);
        Runner.step(Map.of("do", "operate", "op", "save", "entity", "bos_user", "ids", List.of(1L, 2L, 3L)));
        // In standard 30, the first type-003 entry already has user 1, so only user 2 is added,
        // once despite two relations. The empty type-003 entry gets users 1 and 2. The type-001
        // entry keeps only user 1, and user 3 at BXJB01 is added nowhere.
        assertEquals(List.of(List.of(1L, 2L), List.of(1L), List.of(1L, 2L)), users(30));
        // Standard 31 carries only BXJB01, so its type-003 entry stays as seeded.
        assertEquals(List.of(List.of(1L)), users(31));
    }
}
