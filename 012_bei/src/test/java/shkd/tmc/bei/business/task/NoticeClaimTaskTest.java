/*
 * Checks the two tasks that send claim notices for transaction details, one for receipts and one
 * for payments, on a single data set. Partners hold mapping rows that pair a company with a user.
 * A detail is expected to notify the users mapped for its counterparty and company. The sorted
 * shown lines must match the same two notices for both tasks.
 */
package shkd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kdhost.Host;
import kdhost.Runner;

// The tasks reach IntelrecOpPlugin / IntelpayOpPlugin through the batchnoticeclaim bindings.
class NoticeClaimTaskTest {
    /**
     * %1$s is the amount field this task reads, and %2$s is the other direction's field, used only
     * by detail 2003; %3$s is the task's simple class name. Details 1004 to 1006 each differ from
     * 1001 in one field: notice number, rule name, or receredtype.
     */
    private static final String DATA = """
            {"data": {
              "bos_org": [{"id": 100, "name": "A"}, {"id": 200, "name": "B"}],
              "bos_user": [{"id": 11, "name": "u11"}, {"id": 12, "name": "u12"}],
              "bd_bizpartner": [
                {"id": 1, "name": "P1", "status": "C", "shkd_claentryentity": [
                  {"shkd_org": "@bos_org:100", "shkd_user": "@bos_user:11"}, {"shkd_org": "@bos_org:100", "shkd_user": "@bos_user:12"},
                  {"shkd_org": "@bos_org:100"}]},
                {"id": 2, "name": "P2", "status": "C", "shkd_claentryentity": [{"shkd_org": "@bos_org:100", "shkd_user": "@bos_user:11"}]},
                {"id": 4, "name": "P4", "status": "C", "shkd_claentryentity": [{"shkd_org": "@bos_org:100"}]}],
              "bei_transdetail_cas": [
                {"id": 1001, "company": "@bos_org:100", "oppunit": "P1", "receredtype": "0", "%1$s": 500},
                {"id": 1002, "company": "@bos_org:100", "oppunit": "P2", "receredtype": "0", "%1$s": 80},
                {"id": 1003, "company": "@bos_org:100", "oppunit": "P3", "receredtype": "0", "%1$s": 70},
                {"id": 1007, "company": "@bos_org:100", "oppunit": "P4", "receredtype": "0", "%1$s": 40},
                {"id": 1004, "company": "@bos_org:100", "oppunit": "P1", "receredtype": "0", "%1$s": 1, "claimnoticebillno": "N1"},
                {"id": 1005, "company": "@bos_org:100", "oppunit": "P1", "receredtype": "0", "%1$s": 1, "rulename": "R1"},
                {"id": 1006, "company": "@bos_org:100", "oppunit": "P1", "receredtype": "1", "%1$s": 1},
                {"id": 2001, "company": "@bos_org:200", "oppunit": "P1", "receredtype": "0", "%1$s": 300},
                {"id": 2002, "company": "@bos_org:200", "receredtype": "0", "%1$s": 60},
                {"id": 2003, "company": "@bos_org:200", "oppunit": "P2", "receredtype": "0", "%2$s": 90}]},
             "steps": [{"do": "task", "class": "shkd.tmc.bei.business.task.%3$s"}]}""";

    /**
     * Sorting the shown lines makes the comparison independent of the order in which notices are
     * sent.
     */
    private static List<String> notices(String amount, String other, String task) {
        Runner.run(DATA.formatted(amount, other, task));
        return Host.shown().stream().sorted().collect(Collectors.toList());
    }

    /**
     * Detail 1001 is P1 in company 100, whose two mapping rows with users give 11 and 12. Detail
     * 1002 is P2 and gives user 11.
     */
    private static final List<String> BOTH = List.of(
            "claim notice for transaction detail 1001 sent to {roleids=null, orgids=null, userids=[11,12], usergroupids=null}",
            "claim notice for transaction detail 1002 sent to {roleids=null, orgids=null, userids=[11], usergroupids=null}");

    // Company 200's detail of P1 finds no mapping for that company; P3 is no partner; a mapping row without a
    // user (P1's third, P4's only) notifies nobody; a detail without a counterparty, already noticed, matched
    // by a rule, entered, or of the other direction is not taken.
    @Test
    void receiptTaskNotifiesTheUsersMappedForPartnerAndCompany() {
        // For receipts the amount sits in creditamount, so detail 2003 has only the payment field
        // filled.
        assertEquals(BOTH, notices("creditamount", "debitamount", "BatchNoticeClaimTask"));
    }

    @Test
    void paymentTaskNotifiesTheUsersMappedForPartnerAndCompany() {
        // For payments the two fields swap, and the same two notices are expected.
        assertEquals(BOTH, notices("debitamount", "creditamount", "IntelpayNoticeClaimTask"));
    }
}
