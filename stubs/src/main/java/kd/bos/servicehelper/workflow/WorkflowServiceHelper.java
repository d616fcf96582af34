// Stand-in for the host platform: workflow: shows the chart of a bill's flow.
package kd.bos.servicehelper.workflow;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object billId) {
        throw new UnsupportedOperationException("workflow chart: issue 5");
    }
}
