/*
 * Drives the salary-grant bill list, with its list plugin, through Runner steps and checks the
 * lines the host shows. BILLS seeds six bills plus the tracker, next-auditor and fi SQL tables the
 * plugin reads when refusing an unaudit, then opens the list and shows a page. Tests append
 * select, formop, click, link and close steps and compare what was shown after the line count
 * taken beforehand. Paging adds each bill's currency-signed settled and unsettled totals and,
 * where the list has that column, its next auditors.
 */
package shkd.fi.fr.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kdhost.Host;
import kdhost.Runner;
import kdhost.Settings;
import kdhost.Store;

/** The salary-grant bill list with GLReimPayBillListPlugin, driven through the list steps. */
class GLReimPayBillListPluginTest {
    /**
     * Each bill carries one blocker: bill 2 has an ai_daptracker row, bill 3 has billstatus C and
     * bill 4 has stoppay. Bill 5 (SG-5) is named by entries of receipt bills 500 and 501, and bill
     * 6 has a t_fr_receiptchangebill row. Bill 1 has none.
     */
    private static final String BILLS = """
            {"user": {"id": 7, "name": "zhang"},
             "data": {"shkd_er_salarygrant": [{"id": 1, "billno": "SG-1", "billstatus": "D"}, {"id": 2, "billno": "SG-2", "billstatus": "D"},
                 {"id": 3, "billno": "SG-3", "billstatus": "C"}, {"id": 4, "billno": "SG-4", "billstatus": "D", "stoppay": true},
                 {"id": 5, "billno": "SG-5", "billstatus": "D"}, {"id": 6, "billno": "SG-6", "billstatus": "D"}],
               "ai_daptracker": [{"id": 90, "sourcebillid": 2}], "wf_nextauditor": [{"billid": "2", "auditor": "zhao"}]},
             "sql": {"fi": {"t_fr_glrrecbill": [{"fid": 500, "fbillno": "GLR-500"}, {"fid": 501, "fbillno": "GLR-501"}],
                 "t_fr_glrreccaventry": [{"fid": 500, "fsourcebillno": "SG-5"}, {"fid": 501, "fsourcebillno": "SG-5"}],
                 "t_fr_receiptchangebill": [{"fid": 600, "fsourcebill": 6}]}},
             "steps": [{"do": "open", "list": "shkd_er_salarygrant"}, {"do": "page"}]}""";

    /**
     * Host.shown only grows, so tests note its size first and read just the lines added since.
     */
    private static List<String> shownFrom(int from) {
        List<String> shown = Host.shown();
        return shown.subList(from, shown.size());
    }

    @SuppressWarnings("unchecked")
    private static void steps(String json) {
        // Runner.value turns each parsed JSON step into the plain map that Runner.step takes.
        JSON.parseArray(json).forEach(s -> Runner.step((Map<String, Object>) Runner.value(s)));
    }

    @Test
    void pageRowsGetSignedTotalsAtTheCurrencyPrecisionAndNextAuditorsOnlyWhereTheListHasTheColumn() {
        String scenario = """
                {"data": {"bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}, {"id": 2, "sign": "J¥", "amtprecision": 0}],
                   "shkd_er_salarygrant": [
                     {"id": 1, "billno": "SG-1", "currencyfield": "@bd_currency:1", "paymentplan": [
                       {"unsettleamt": 12000.555, "settledamt": 0.50}, {"unsettleamt": 345.10, "settledamt": 0}]},
                     {"id": 2, "billno": "SG-2", "currencyfield": "@bd_currency:2", "paymentplan": [{"unsettleamt": 1234567.5, "settledamt": 0.4}]},
                     {"id": 3, "billno": "SG-3", "currencyfield": "@bd_currency:1", "paymentplan": [{"unsettleamt": -1234.5, "settledamt": 1}]},
                     {"id": 4, "billno": "SG-4", "paymentplan": [{"unsettleamt": 10, "settledamt": 5}]}],
                   "wf_nextauditor": [{"billid": "1", "auditor": "li"}, {"billid": "1", "auditor": "wang"}, {"billid": "2", "auditor": "zhao"}]},
                 "steps": [{"do": "open", "list": "shkd_er_salarygrant"}, {"do": "page", "start": 0, "limit": 4}]}""";
        Runner.run(scenario);
        // Bill 1's unsettled 12000.555 + 345.10 = 12345.655 shows as ¥12,345.66 at precision 2.
        // Bill 2's 1234567.5 shows as J¥1,234,568 at precision 0, and its 0.4 settled as J¥0. Bill
        // 3's negative total is shown without grouping. Bill 4 has no currency, so both totals are
        // empty. Bill 1 lists its two auditors joined by a comma.
        assertEquals(List.of("[shkd_er_salarygrant] rows from 0:",
                "[shkd_er_salarygrant]   {billno=SG-1, billstatus=null, nextauditor=li,wang, id=1, totalunsettleamt=¥12,345.66, totalsettleamt=¥0.50}",
                "[shkd_er_salarygrant]   {billno=SG-2, billstatus=null, nextauditor=zhao, id=2, totalunsettleamt=J¥1,234,568, totalsettleamt=J¥0}",
                "[shkd_er_salarygrant]   {billno=SG-3, billstatus=null, nextauditor=, id=3, totalunsettleamt=¥-1234.50, totalsettleamt=¥1.00}",
                "[shkd_er_salarygrant]   {billno=SG-4, billstatus=null, nextauditor=, id=4, totalunsettleamt=, totalsettleamt=}"), shownFrom(3));

        // put returns the previous columns value, which the finally block restores so later runs
        // see the default list.
        String columns = Settings.all().put("list.shkd_er_salarygrant.columns", "billno");
        try {
            Runner.run(scenario);
        } finally {
            Settings.all().put("list.shkd_er_salarygrant.columns", columns);
        }
        // With only billno configured, the row has no billstatus or nextauditor, but the totals
        // are still added.
        assertEquals("[shkd_er_salarygrant]   {billno=SG-1, id=1, totalunsettleamt=¥12,345.66, totalsettleamt=¥0.50}", shownFrom(4).get(0));
    }

    @Test
    void unauditIsRefusedForEachBlockerThenAsksAReasonAndRunsAgainWithIt() {
        Runner.run(BILLS);
        int from = Host.shown().size();
        // Selections in order: two bills (batch refusal), then bill 2 (tracker row), bill 5
        // (receipt bills GLR-500 and GLR-501 joined into the tip), bill 3 (billstatus C), bill 4
        // (stoppay) and bill 6 (receipt change row).
        steps("""
                [{"do": "select", "rows": [0, 1]}, {"do": "formop", "op": "unaudit"}, {"do": "select", "rows": [1]}, {"do": "formop", "op": "unaudit"},
                 {"do": "select", "rows": [4]}, {"do": "formop", "op": "unaudit"}, {"do": "select", "rows": [2]}, {"do": "formop", "op": "unaudit"},
                 {"do": "select", "rows": [3]}, {"do": "formop", "op": "unaudit"}, {"do": "select", "rows": [5]}, {"do": "formop", "op": "unaudit"}]""");
        assertEquals(List.of("[shkd_er_salarygrant] tip: 单据不支持批量反审核。",
                "[shkd_er_salarygrant] tip: 该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。",
                "[shkd_er_salarygrant] tip: 当前单据已被总账收款申请单[GLR-500, GLR-501]核销引用，不允许反审核，请先取消核销引用。",
                "[shkd_er_salarygrant] tip: 单据为非审核通过状态，无法进行反审核。",
                "[shkd_er_salarygrant] tip: 止付单不允许反审核。",
                "[shkd_er_salarygrant] tip: 存在下游单据，不能进行反审核。"),
                shownFrom(from).stream().filter(l -> l.contains("tip:")).collect(Collectors.toList()));
        // Each of the six refusals also cancels the unaudit operation.
        assertEquals(6, shownFrom(from).stream().filter(l -> l.endsWith("operation unaudit cancelled")).count());

        // The same bill selected twice (two entry rows) is one bill; the dialog closed without data changes nothing.
        from = Host.shown().size();
        steps("""
                [{"do": "select", "rows": [0, 0]}, {"do": "formop", "op": "unaudit"}, {"do": "close"},
                 {"do": "select", "rows": [0]}, {"do": "formop", "op": "unaudit"}, {"do": "close", "data": {"msg": "wrong amount"}}]""");
        List<String> shown = shownFrom(from);
        // Rows 0 and 0 give ids [1, 1], which count as one bill, so no batch refusal; the reason
        // dialog opens modal instead. Closing it without data invokes nothing.
        assertEquals(List.of("[shkd_er_salarygrant] selected rows [0, 0]: ids [1, 1]",
                "[shkd_er_salarygrant] shows form fr_unauditmsg",
                "[fr_unauditmsg] form opened with new data {} Modal",
                "[shkd_er_salarygrant] operation unaudit cancelled",
                "[fr_unauditmsg] closed",
                "[shkd_er_salarygrant] selected rows [0]: ids [1]"), shown.subList(0, 6));
        assertEquals("[fr_unauditmsg] closed, returning {msg=wrong amount}", shown.get(9));
        // The operation gets the bill number joined with the reason, the user's name and a
        // minute-precision timestamp, separated by |, plus opKey=true.
        assertTrue(shown.get(10).matches("\\[shkd_er_salarygrant] invokes operation unaudit with "
                + "\\{SG-1msg=wrong amount\\|zhang\\|\\d{4}-\\d{2}-\\d{2} ([01]\\d|2[0-3]):[0-5]\\d, opKey=true}"), shown.get(10));
        assertEquals("[shkd_er_salarygrant] operation unaudit: success=true, successPkIds=[1], message=null, infos=[]", shown.get(11));
        // Only bill 1 leaves D, becoming A after the unaudit; the refused bills keep their
        // statuses.
        assertEquals(List.of("A", "D", "C", "D", "D", "D"),
                Store.table("shkd_er_salarygrant").stream().map(o -> o.getString("billstatus")).collect(Collectors.toList()));
    }

    @Test
    void toolbarRefusesBatchesAndStopPayOpensTheStopPayFormOfTheBill() {
        Runner.run(BILLS);
        int from = Host.shown().size();
        steps("""
                [{"do": "select", "rows": [0, 1]}, {"do": "click", "item": "imagereview"}, {"do": "click", "item": "viewflowchart"},
                 {"do": "click", "item": "stopreim", "op": "stopreim"}, {"do": "select", "rows": [1]}, {"do": "click", "item": "stopreim", "op": "stopreim"}]""");
        // imagereview and viewflowchart share the batch tip, and stopreim has its own. With bill 2
        // alone, the stopreim operation succeeds and opens the stop-pay form on that bill in a new
        // tab, with stopreim=true.
        assertEquals(List.of("[shkd_er_salarygrant] selected rows [0, 1]: ids [1, 2]",
                "[shkd_er_salarygrant] tip: 不支持批量操作，请重新选择数据。",
                "[shkd_er_salarygrant] click on imagereview cancelled",
                "[shkd_er_salarygrant] tip: 不支持批量操作，请重新选择数据。",
                "[shkd_er_salarygrant] click on viewflowchart cancelled",
                "[shkd_er_salarygrant] tip: \"止付\"不支持批量操作。",
                "[shkd_er_salarygrant] click on stopreim cancelled",
                "[shkd_er_salarygrant] selected rows [1]: ids [2]",
                "[shkd_er_salarygrant] clicked stopreim",
                "[shkd_er_salarygrant] operation stopreim: success=true, successPkIds=[2], message=null, infos=[]",
                "[shkd_er_salarygrant] shows form fr_glreim_stop_pay",
                "[fr_glreim_stop_pay] form opened on {id=2, billno=SG-2, billstatus=D} MainNewTabPage params {stopreim=true}"), shownFrom(from));
    }

    @Test
    void filterPanelDefaultsAndTheNextAuditorLinkOpensTheChartOfTheSelectedRowsBill() {
        Runner.run(BILLS);
        // Opening the list sets the filter defaults: an empty accounting organization name and 63
        // for createtime.
        assertEquals(List.of("[shkd_er_salarygrant] list opened", "[shkd_er_salarygrant] filter accountingorg.name default = ",
                "[shkd_er_salarygrant] filter createtime default = 63"), Host.shown().subList(0, 3));
        int from = Host.shown().size();
        steps("""
                [{"do": "select", "rows": [1]}, {"do": "link", "field": "nextauditor", "row": 1}, {"do": "close"},
                 {"do": "link", "field": "nextauditor", "row": 0}, {"do": "close"}, {"do": "link", "field": "billno", "row": 1}]""");
        // The next-auditor link on selected row 1 passes billid 2. Clicking row 0 while row 1 is
        // selected passes billid null. The billno link opens bill 2's own form.
        assertEquals(List.of("[shkd_er_salarygrant] selected rows [1]: ids [2]",
                "[shkd_er_salarygrant] shows form wf_flowchart",
                "[wf_flowchart] form opened with new data {} Modal params {billid=2}",
                "[wf_flowchart] closed",
                "[shkd_er_salarygrant] shows form wf_flowchart",
                "[wf_flowchart] form opened with new data {} Modal params {billid=null}",
                "[wf_flowchart] closed",
                "[shkd_er_salarygrant] shows form shkd_er_salarygrant",
                "[shkd_er_salarygrant] form opened on {id=2, billno=SG-2, billstatus=D}"), shownFrom(from));
    }
}
