// Stand-in for the host platform: workflow: shows the chart of a bill's flow (form wf_flowchart, with the
// bill's id as parameter billid) on the view of the given page.
package kd.bos.servicehelper.workflow;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kdhost.Forms;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object billId) {
        BillShowParameter chart = new BillShowParameter();
        chart.setFormId("wf_flowchart");
        chart.setCustomParam("billid", billId);
        chart.getOpenStyle().setShowType(ShowType.Modal);
        Forms.page(pageId).showForm(chart);
    }
}
