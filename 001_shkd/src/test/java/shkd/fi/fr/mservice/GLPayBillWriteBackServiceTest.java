/*
 * Drives the salary-grant write-back service through its four entry points. writeBackPayPlan and
 * checkPayBill take lists of pay-bill rows built by row, while writeBackPayPlanByAgentPay and
 * checkAgentPayBill take the agent-pay map built by agentPay. Each test seeds bills 1 and 2 with
 * Runner.load, calls the service, then reads bill 1's payment-plan rows through plan, amounts and
 * records, which reload from Store on each call. The expected amounts keep unlockamt = payamount −
 * lockedamt − settledamt and unsettleamt = payamount − settledamt. Checks and the *validate
 * operations answer with a message or null and are expected to write nothing.
 */
package shkd.fi.fr.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.fiext.frext.servicehelper.ServiceFactory;
import kdhost.Runner;
import kdhost.Store;

/** The salary-grant write-back service, called through ServiceFactory as the host calls it. */
class GLPayBillWriteBackServiceTest {
    /** Bill 1 (audit-passed) with rows 11 (pay 600) and 12 (pay 400); %s = row 11's amounts and write-back records. */
    private static final String BILL = """
        {"data": {"shkd_er_salarygrant": [
          {"id": 1, "billstatus": "D", "totalamount": 1000.00, "paymentplan": [
            {"id": 11, "payamount": 600.00, %s},
            {"id": 12, "payamount": 400.00, "lockedamt": 0.00, "unlockamt": 400.00, "settledamt": 0.00, "unsettleamt": 400.00}]},
          {"id": 2, "billstatus": "B", "totalamount": 500.00, "paymentplan": [
            {"id": 21, "payamount": 500.00, "lockedamt": 0.00, "unlockamt": 500.00, "settledamt": 0.00, "unsettleamt": 500.00}]}]}}""";
    /**
     * Row 11 with nothing locked or settled, so unlockamt and unsettleamt both equal its pay
     * amount of 600.
     */
    private static final String FREE = "\"lockedamt\": 0.00, \"unlockamt\": 600.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00";

    /**
     * Every call below gets the service from ServiceFactory, the same way the host reaches it.
     */
    private static GLPayBillWriteBackService service() {
        return ServiceFactory.getService(GLPayBillWriteBackService.class);
    }

    /** A downstream pay-bill row for row 11 or 12 of bill 1 (target row 5011 / 5012 of pay bill 501). */
    private static Map<String, Object> row(String operate, long entry, String amountKey, String amount) {
        // Map.of is immutable, so the entries are copied into a HashMap that tests can change:
        // they remove operate, change targetpk or targetentrypk, or add reason. The target row id
        // is 5000 + entry, so row 11 maps to target row 5011.
        Map<String, Object> m = new HashMap<>(Map.of("sourceentity", "shkd_er_salarygrant", "sourcepk", 1L, "sourceentrypk", entry,
                "targetentity", "cas_paybill", "targetpk", 501L, "targetentrypk", 5000 + entry, "operate", operate));
        // The key depends on the operation: amount for save, submit, pay, delete and chargeback
        // rows, and refundamt for refund and renote rows.
        m.put(amountKey, new BigDecimal(amount));
        return m;
    }

    @SafeVarargs
    private static String write(Map<String, Object>... rows) {
        // All rows go into one list and one service call, which is how tests check that rows in
        // the same call add up or are skipped one by one.
        return service().writeBackPayPlan(List.of(rows));
    }

    /** The agent-pay bill 701 with rows {entry id, salary-grant row, e_amount, e_refundamt}, as the "info" map. */
    private static Map<String, Object> agentPay(String operate, long bill, Object[]... rows) {
        List<Map<String, Object>> entry = new ArrayList<>();
        for (Object[] r : rows) {
            // Each agent-pay row points back to salary-grant bill `bill` and row r[1]. r[2]
            // becomes e_amount and r[3] becomes e_refundamt, so refund rows pass "0" as e_amount.
            // Every row is marked successful.
            entry.add(Map.of("id", r[0], "sourcebillid", bill, "sourceentryid", r[1], "e_amount", new BigDecimal((String) r[2]),
                    "e_refundamt", new BigDecimal((String) r[3]), "e_issuccess", true));
        }
        DynamicObject info = Runner.object("cas_agentpaybill", Map.of("id", 701L, "sourcebilltype", "shkd_er_salarygrant", "entry", entry));
        Map<String, Object> param = new HashMap<>(Map.of("info", new Object[]{info}));
        // Leaving operate out when it is null is how the missing-operate answer is exercised.
        if (operate != null) {
            param.put("operate", operate);
        }
        return param;
    }

    private static DynamicObject plan(int index) {
        // Bill 1 is reloaded on every call, so assertions see only what the service saved, not an
        // object it still holds.
        return Store.load("shkd_er_salarygrant", 1L).getDynamicObjectCollection("paymentplan").get(index);
    }

    /** locked/unlocked/settled/unsettled paystatus of a payment-plan row. */
    private static String amounts(int index) {
        DynamicObject p = plan(index);
        // An unset field reads as null and concatenates to the text null, which is why untouched
        // rows expect null as their paystatus.
        return p.getString("lockedamt") + "/" + p.getString("unlockamt") + "/" + p.getString("settledamt") + "/"
                + p.getString("unsettleamt") + " " + p.getString("paystatus");
    }

    /** The write-back records of a payment-plan row: "operate amount" and "x" when tombstoned. */
    private static List<String> records(int index) {
        List<String> out = new ArrayList<>();
        // Records come back in stored order. The suffix x marks a record whose tombstone reads
        // true.
        plan(index).getDynamicObjectCollection("payplanwriteback").forEach(r -> out.add(r.getString("operate") + " "
                + r.getString("amount") + ("true".equals(r.getString("tombstone")) ? " x" : "")));
        return out;
    }

    @Test
    void j1SaveLocksTheAmountAReSaveReplacesItAndTheSameCallChangesNothing() {
        // Saving 300 on free row 11 raises locked from 0 to 300 and leaves 600 − 300 = 300
        // unlocked. Settled stays 0, so unsettled stays 600, and the call answers null.
        Runner.load(BILL.formatted(FREE));
        assertNull(write(row("save", 11, "amount", "300.00")));
        assertEquals("300.00/300.00/0.00/600.00 paying", amounts(0));
        // Repeating the identical row for the same target row adds no record and changes no
        // amount.
        write(row("save", 11, "amount", "300.00"));
        assertEquals(List.of("save 300.00"), records(0));
        assertEquals("300.00/300.00/0.00/600.00 paying", amounts(0));
        // A new save amount replaces the live one rather than adding to it: 300 − 300 + 200 = 200
        // locked and 400 unlocked.
        write(row("save", 11, "amount", "200.00"));
        assertEquals("200.00/400.00/0.00/600.00 paying", amounts(0));
        // The submit from the same target row reverses the live save of 200 (200 − 200 + 250 =
        // 250), and both saves end tombstoned. Row 12, in the same call, locks 150 of its 400.
        write(row("submit", 11, "amount", "250.00"), row("submit", 12, "amount", "150.00"));
        assertEquals("250.00/350.00/0.00/600.00 paying", amounts(0));
        assertEquals(List.of("save 300.00 x", "save 200.00 x", "submit 250.00"), records(0));
        assertEquals("150.00/250.00/0.00/400.00 paying", amounts(1));
        // The bill header carries the same paying status as its rows.
        assertEquals("paying", Store.load("shkd_er_salarygrant", 1L).getString("paystatus"));
    }

    @Test
    void j2DeleteUnlocksTheAmountAndTombstonesTheTargetRowsRecords() {
        // Seeds row 11 with 300 locked by a live save record from target row 5011.
        Runner.load(BILL.formatted("\"lockedamt\": 300.00, \"unlockamt\": 300.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"0\"}]"));
        assertNull(write(row("delete", 11, "amount", "300.00")));
        // The second identical delete is a no-op, so only one delete record appears.
        write(row("delete", 11, "amount", "300.00"));
        // Delete gives back the 300 (locked 300 → 0, unlocked 300 → 600) and marks the row unpaid.
        // Row 12 was not in the call and keeps paystatus unset.
        assertEquals("0.00/600.00/0.00/600.00 unpaid", amounts(0));
        assertEquals(List.of("save 300.00 x", "delete 300.00"), records(0));
        assertEquals("0.00/400.00/0.00/400.00 null", amounts(1));
    }

    @Test
    void j3PaymentsMoveTheAmountsSetTheFlagsAndTheirCancelsUndoThem() {
        // Seeds row 11 with 250 locked by a live submit from target row 5011.
        Runner.load(BILL.formatted("\"lockedamt\": 250.00, \"unlockamt\": 350.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"submit\", \"amount\": 250.00, \"tombstone\": \"0\"}]"));
        // Pay moves the 250 from locked to settled. Unlocked stays 600 − 0 − 250 = 350, unsettled
        // drops to 600 − 250 = 350, and the status becomes partpaid.
        write(row("pay", 11, "amount", "250.00"));
        assertEquals("0.00/350.00/250.00/350.00 partpaid", amounts(0));
        // Cancelpay moves the 250 back from settled to locked, restoring the submitted state.
        write(row("cancelpay", 11, "amount", "250.00"));
        assertEquals("250.00/350.00/0.00/600.00 paying", amounts(0));
        write(row("pay", 11, "amount", "250.00"));
        // Each new operation on the target row tombstones its earlier live record, so only the
        // last pay is live.
        assertEquals(List.of("submit 250.00 x", "pay 250.00 x", "cancelpay 250.00 x", "pay 250.00"), records(0));
        // A refund of 50 takes back settled money: settled 250 − 50 = 200, and unlocked and
        // unsettled rise to 400. The row's refund flag and the bill's refundornote both become 1.
        write(row("refund", 11, "refundamt", "50.00"));
        assertEquals("0.00/400.00/200.00/400.00 partpaid", amounts(0));
        assertEquals("1", plan(0).getString("refund"));
        assertEquals("1", Store.load("shkd_er_salarygrant", 1L).getString("refundornote"));
        // The validate step only answers; the amounts asserted next are still those of the refund.
        assertNull(write(row("cancelrefundvalidate", 11, "refundamt", "50.00")));
        // Cancelrefund adds the 50 back to settled (250) and clears the row's refund flag.
        write(row("cancelrefund", 11, "refundamt", "50.00"));
        assertEquals("0.00/350.00/250.00/350.00 partpaid", amounts(0));
        assertEquals("0", plan(0).getString("refund"));
        // Renote 30 works like a refund: settled 250 − 30 = 220, unlocked 380, and the renote flag
        // is set.
        write(row("renote", 11, "refundamt", "30.00"));
        assertEquals("0.00/380.00/220.00/380.00 partpaid", amounts(0));
        assertEquals("1", plan(0).getString("renote"));
        // The cancel-renote check adds the amount back to settled: 0 locked + 220 + 580 = 800
        // exceeds the pay amount of 600, so it answers with a message.
        assertEquals("cancelrenotevalidate: locked 0.00 plus settled 800.00 exceeds the pay amount 600.00",
                write(row("cancelrenotevalidate", 11, "refundamt", "580.00")));
        write(row("cancelrenote", 11, "refundamt", "30.00"));
        assertEquals("0.00/350.00/250.00/350.00 partpaid", amounts(0));
        // With neither refund nor renote live any more, the bill's refundornote returns to 0.
        assertEquals("0", Store.load("shkd_er_salarygrant", 1L).getString("refundornote"));
        write(row("cancelpay", 11, "amount", "250.00"));
        // After the cancelpay, 250 is locked again. A chargeback of 300 would leave 250 − 300 =
        // −50, which the check refuses.
        assertEquals("chargebackvalidate: locked amount would be -50.00, below 0", write(row("chargebackvalidate", 11, "amount", "300.00")));
        Map<String, Object> chargeback = row("chargeback", 11, "amount", "100.00");
        chargeback.put("reason", "paid twice");
        // Chargeback 100 lowers locked to 150 and raises unlocked to 450, sets the reback flag and
        // copies reason into rebackdesc.
        write(chargeback);
        assertEquals("150.00/450.00/0.00/600.00 paying", amounts(0));
        assertEquals("1", plan(0).getString("reback"));
        assertEquals("paid twice", plan(0).getString("rebackdesc"));
        // Ten records: the seeded submit plus nine write-backs. The three validate calls add none.
        assertEquals(10, records(0).size());
    }

    @Test
    void j4InputErrorsThrowOrAnswerWithoutWritingBack() {
        Runner.load(BILL.formatted(FREE));
        // An empty row list is not answered with a message; it throws KDException.
        assertThrows(KDException.class, () -> service().writeBackPayPlan(List.of()));
        Map<String, Object> noOperate = row("save", 12, "amount", "100.00");
        noOperate.remove("operate");
        // One row without operate makes the whole call answer with this message. The valid row 11
        // save beside it is not written either, as the last two assertions confirm.
        assertEquals("接口入参解析异常", write(row("save", 11, "amount", "300.00"), noOperate));
        // saveValidate and submitValidate only check: they answer null and leave row 11 free.
        assertNull(write(row("saveValidate", 11, "amount", "300.00")));
        assertNull(write(row("submitValidate", 11, "amount", "300.00")));
        assertEquals("0.00/600.00/0.00/600.00 null", amounts(0));
        assertEquals(List.of(), records(0));
    }

    @Test
    void j5AgentPaySaveAndPayWriteBackPerAgentPayRow() {
        Runner.load(BILL.formatted(FREE));
        // Each agent-pay row writes back to its own salary-grant row: row 11 locks 300 of 600 and
        // row 12 locks 100 of 400.
        service().writeBackPayPlanByAgentPay(agentPay("save", 1L, new Object[]{7011L, 11L, "300.00", "0"}, new Object[]{7012L, 12L, "100.00", "0"}));
        assertEquals("300.00/300.00/0.00/600.00 paying", amounts(0));
        assertEquals("100.00/300.00/0.00/400.00 paying", amounts(1));
        String saved = service().writeBackPayPlanByAgentPay(agentPay("save", 1L, new Object[]{7011L, 11L, "200.00", "0"}));
        // Unlike writeBackPayPlan, the agent-pay entry answers with JSON text that carries a
        // success flag and a message naming the operation.
        assertTrue(saved.contains("\"message\":\"operate: save，反写执行成功\"") && saved.contains("\"success\":true"), saved);
        // Pay moves row 11's live 200 from locked to settled: 0 locked, 600 − 200 = 400 unlocked
        // and unsettled.
        service().writeBackPayPlanByAgentPay(agentPay("pay", 1L, new Object[]{7011L, 11L, "200.00", "0"}));
        assertEquals("0.00/400.00/200.00/400.00 partpaid", amounts(0));
        assertEquals(List.of("save 300.00 x", "save 200.00 x", "pay 200.00"), records(0));
        // Deleting the same agent-pay row twice unlocks its 100 once and leaves a single delete
        // record.
        for (int i = 0; i < 2; i++) {
            service().writeBackPayPlanByAgentPay(agentPay("delete", 1L, new Object[]{7012L, 12L, "100.00", "0"}));
        }
        assertEquals("0.00/400.00/0.00/400.00 unpaid", amounts(1));
        assertEquals(List.of("save 100.00 x", "delete 100.00"), records(1));
        // Without operate, the agent-pay answer reports success false together with the parse
        // message.
        String failed = service().writeBackPayPlanByAgentPay(agentPay(null, 1L, new Object[]{7011L, 11L, "200.00", "0"}));
        assertTrue(failed.contains("\"success\":false") && failed.contains("接口入参解析异常"), failed);
    }

    @Test
    void j6CheckPayBillReversesTheTargetRowsEarlierAmountThenChecksStatusAndExcess() {
        Runner.load(BILL.formatted("\"lockedamt\": 300.00, \"unlockamt\": 300.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"0\"}]"));
        // checkPayBill first takes back the live amount from the same target row. Row 11 has 300
        // locked by target 5011, so 300 − 300 + 600 = 600 does not exceed 600, and row 12's 400
        // fits its 400.
        assertNull(service().checkPayBill(List.of(row("save", 11, "amount", "600.00"), row("save", 12, "amount", "400.00"))));
        Map<String, Object> otherTarget = row("submit", 11, "amount", "350.00");
        otherTarget.put("targetpk", 502L);
        // With targetpk 502 the row is a different target, so nothing is reversed: 300 + 350 = 650
        // exceeds 600.
        assertEquals("submit: locked 650.00 plus settled 0.00 exceeds the pay amount 600.00", service().checkPayBill(List.of(otherTarget)));
        Map<String, Object> notAudited = row("save", 21, "amount", "100.00");
        notAudited.put("sourcepk", 2L);
        // Bill 2 has billstatus B, so any of its rows is refused before the amounts are looked at.
        assertEquals("salary-grant bill 2 is not audit-passed (billstatus B), save refused", service().checkPayBill(List.of(notAudited)));
        // A pay of 900 on row 11 passes this check.
        assertNull(service().checkPayBill(List.of(row("pay", 11, "amount", "900.00"))));
        // None of the checks above changed row 11 or its status.
        assertEquals("300.00/300.00/0.00/600.00 null", amounts(0));
    }

    @Test
    void j7CheckAgentPayBillChecksEachAgentPayRow() {
        Runner.load(BILL.formatted(FREE));
        // From free rows, 600 and 400 exactly fill rows 11 and 12.
        assertNull(service().checkAgentPayBill(agentPay("save", 1L, new Object[]{7011L, 11L, "600.00", "0"}, new Object[]{7012L, 12L, "400.00", "0"})));
        // Row 12 at 401 exceeds its 400 even though row 11's 100 fits.
        assertEquals("submit: locked 401.00 plus settled 0.00 exceeds the pay amount 400.00",
                service().checkAgentPayBill(agentPay("submit", 1L, new Object[]{7011L, 11L, "100.00", "0"}, new Object[]{7012L, 12L, "401.00", "0"})));
        assertEquals("salary-grant bill 2 is not audit-passed (billstatus B), save refused",
                service().checkAgentPayBill(agentPay("save", 2L, new Object[]{7021L, 21L, "100.00", "0"})));
    }

    @Test
    void aSaveReversesOnlyTheLiveSaveSubmitAndCancelPayRecordsOfItsOwnTargetRow() {
        // Row 11 has 350 locked from a live cancelpay of 250 and a live save of 100 from another
        // target row (5019). The tombstoned save of 400 no longer counts.
        Runner.load(BILL.formatted("\"lockedamt\": 350.00, \"unlockamt\": 250.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"cancelpay\", \"amount\": 250.00, \"tombstone\": \"0\"},"
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 400.00, \"tombstone\": \"1\"},"
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5019, \"operate\": \"save\", \"amount\": 100.00, \"tombstone\": \"0\"}]"));
        // Only the live cancelpay of 250 on target 5011 is reversed: 350 − 250 + 200 = 300. The
        // tombstoned save of 400 is ignored, and target 5019's live save of 100 stays.
        write(row("save", 11, "amount", "200.00"));
        assertEquals("300.00/300.00/0.00/600.00 paying", amounts(0));
        assertEquals(List.of("cancelpay 250.00 x", "save 400.00 x", "save 100.00", "save 200.00"), records(0));
    }

    /** A row already written back is skipped and the others are checked; rows on one entry add up. */
    @Test
    void checksSkipOnlyTheRowAlreadyWrittenBackAndAddUpTheRowsOfOneEntry() {
        Runner.load(BILL.formatted("\"lockedamt\": 300.00, \"unlockamt\": 300.00, \"settledamt\": 0.00, \"unsettleamt\": 600.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"0\"},"
                + "{\"targetentity\": \"cas_agentpaybill\", \"targetid\": 701, \"targetentryid\": 7011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"0\"}]"));
        Map<String, Object> secondRowOn12 = row("save", 12, "amount", "250.00");
        secondRowOn12.put("targetentrypk", 5013L);
        // The row 11 save from target 5011 repeats its live record and is skipped. The two row 12
        // rows, from targets 5012 and 5013, add up to 250 + 250 = 500 against 400.
        assertEquals("save: locked 500.00 plus settled 0.00 exceeds the pay amount 400.00", service().checkPayBill(
                List.of(row("save", 11, "amount", "300.00"), row("save", 12, "amount", "250.00"), secondRowOn12)));
        // The same through the agent-pay check: agent-pay row 7011 repeats its live record, while
        // rows 7012 and 7013 both land on row 12.
        assertEquals("save: locked 500.00 plus settled 0.00 exceeds the pay amount 400.00", service().checkAgentPayBill(agentPay("save", 1L,
                new Object[]{7011L, 11L, "300.00", "0"}, new Object[]{7012L, 12L, "250.00", "0"}, new Object[]{7013L, 12L, "250.00", "0"})));

        // Back to an amount whose record was tombstoned by a later save: that is no repeat, and it is checked.
        Runner.load(BILL.formatted("\"lockedamt\": 200.00, \"unlockamt\": 50.00, \"settledamt\": 350.00, \"unsettleamt\": 250.00, \"payplanwriteback\": ["
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"1\"},"
                + "{\"targetentity\": \"cas_paybill\", \"targetid\": 501, \"targetentryid\": 5011, \"operate\": \"save\", \"amount\": 200.00, \"tombstone\": \"0\"},"
                + "{\"targetentity\": \"cas_agentpaybill\", \"targetid\": 701, \"targetentryid\": 7011, \"operate\": \"save\", \"amount\": 300.00, \"tombstone\": \"1\"}]"));
        // Target 5011's live record is the save of 200, so 200 − 200 + 300 = 300 locked, plus 350
        // settled, is 650 and exceeds 600.
        assertEquals("save: locked 300.00 plus settled 350.00 exceeds the pay amount 600.00", service().checkPayBill(List.of(row("save", 11, "amount", "300.00"))));
        // Target 7011's only record is tombstoned, so nothing is reversed: 200 + 300 = 500 locked,
        // plus 350 settled, is 850.
        assertEquals("save: locked 500.00 plus settled 350.00 exceeds the pay amount 600.00",
                service().checkAgentPayBill(agentPay("save", 1L, new Object[]{7011L, 11L, "300.00", "0"})));
    }

    /** A call that repeats one row and brings a new one still writes the new one back and saves it. */
    @Test
    void aRowAlreadyWrittenBackDoesNotStopTheOtherRowsOfTheCall() {
        Runner.load(BILL.formatted(FREE));
        write(row("save", 11, "amount", "300.00"));
        // The repeated row 11 save is skipped, while row 12 still locks 150 of its 400.
        write(row("save", 11, "amount", "300.00"), row("save", 12, "amount", "150.00"));
        assertEquals("150.00/250.00/0.00/400.00 paying", amounts(1));
        write(row("pay", 11, "amount", "300.00"));
        // Likewise for pay: row 12's locked 150 moves to settled despite the repeated row 11 pay.
        write(row("pay", 11, "amount", "300.00"), row("pay", 12, "amount", "150.00"));
        assertEquals("0.00/250.00/150.00/250.00 partpaid", amounts(1));

        Runner.load(BILL.formatted(FREE));
        service().writeBackPayPlanByAgentPay(agentPay("save", 1L, new Object[]{7011L, 11L, "300.00", "0"}, new Object[]{7012L, 12L, "100.00", "0"}));
        // Row 12's new 150 replaces its live 100 instead of being skipped or added to it.
        service().writeBackPayPlanByAgentPay(agentPay("save", 1L, new Object[]{7011L, 11L, "300.00", "0"}, new Object[]{7012L, 12L, "150.00", "0"}));
        assertEquals("150.00/250.00/0.00/400.00 paying", amounts(1));
        service().writeBackPayPlanByAgentPay(agentPay("pay", 1L, new Object[]{7011L, 11L, "300.00", "0"}));
        service().writeBackPayPlanByAgentPay(agentPay("pay", 1L, new Object[]{7011L, 11L, "300.00", "0"}, new Object[]{7012L, 12L, "150.00", "0"}));
        assertEquals("0.00/250.00/150.00/250.00 partpaid", amounts(1));
    }

    /** A cancelled refund clears the refund flags only when no other downstream bill's refund is live. */
    @Test
    void cancelRefundKeepsTheFlagsWhileAnotherBillsRefundIsLive() {
        Runner.load(BILL.formatted(FREE));
        write(row("refund", 11, "refundamt", "50.00"));
        Map<String, Object> other = row("refund", 11, "refundamt", "20.00");
        // A second refund on row 11 from another pay bill, target 502 row 5021.
        other.putAll(Map.of("targetpk", 502L, "targetentrypk", 5021L));
        write(other);
        // Cancelling the first refund keeps both flags at 1 because target 5021's refund is still
        // live.
        write(row("cancelrefund", 11, "refundamt", "50.00"));
        assertEquals("1", plan(0).getString("refund"));
        assertEquals("1", Store.load("shkd_er_salarygrant", 1L).getString("refundornote"));
        other.put("operate", "cancelrefund");
        // With no refund left live, both the row flag and the bill's refundornote clear.
        write(other);
        assertEquals("0", plan(0).getString("refund"));
        assertEquals("0", Store.load("shkd_er_salarygrant", 1L).getString("refundornote"));

        // Agent-pay refund rows carry their amount in e_refundamt, here 30 with e_amount 0.
        service().writeBackPayPlanByAgentPay(agentPay("refund", 1L, new Object[]{7011L, 11L, "0", "30.00"}));
        write(row("refund", 12, "refundamt", "20.00"));
        // Cancelling the agent-pay refund clears row 11's refund flag. The bill's refundornote
        // stays 1 because row 12's refund is still live.
        service().writeBackPayPlanByAgentPay(agentPay("cancelrefund", 1L, new Object[]{7011L, 11L, "0", "30.00"}));
        assertEquals("0", plan(0).getString("refund"));
        assertEquals("1", Store.load("shkd_er_salarygrant", 1L).getString("refundornote"));
    }

    /** A write-back that waits for the bill's lock works on what the write-back holding it saved. */
    @Test
    void aWriteBackWaitingForTheBillsLockKeepsWhatTheHolderSaved() throws InterruptedException {
        for (String operate : List.of("save", "pay")) {
            Runner.load(BILL.formatted(FREE));
            Thread waiting;
            // Holds the write-back lock for bill 1, so the agent-pay write-back started inside has
            // to wait for it.
            try (DLock lock = DLock.create("shkd.fi.fr.GLPayBill.writeBack.id.1", "test")) {
                lock.lock();
                // Bill 1 is loaded before the other write-back starts; this copy is what the lock
                // holder saves.
                DynamicObject bill = Store.load("shkd_er_salarygrant", 1L);
                waiting = new Thread(() -> service().writeBackPayPlanByAgentPay(agentPay(operate, 1L, new Object[]{7012L, 12L, "100.00", "0"})));
                waiting.start();
                // Polls until the other thread blocks in WAITING, or ends, before changing the
                // bill.
                while (waiting.isAlive() && waiting.getState() != Thread.State.WAITING) {
                    Thread.sleep(5);
                }
                // While the other write-back waits, 300 is settled on row 11 and saved. Closing
                // the try block then releases the lock.
                bill.getDynamicObjectCollection("paymentplan").get(0).set("settledamt", new BigDecimal("300.00"));
                Store.save(new DynamicObject[]{bill});
            }
            waiting.join();
            // Row 11 keeps the holder's 300, so the waiting write-back did not save over it. Row
            // 12 shows its 100 as locked for save and as settled for pay.
            assertEquals("300.00", plan(0).getString("settledamt"), operate);
            assertEquals("100.00", plan(1).getString("save".equals(operate) ? "lockedamt" : "settledamt"), operate);
        }
    }
}
