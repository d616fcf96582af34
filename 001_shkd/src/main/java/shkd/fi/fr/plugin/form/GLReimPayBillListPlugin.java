/*
 * Adds computed columns and unaudit guards to a bill list backed by the shkd_er_salarygrant
 * entity. A wrapped list data provider adds two string columns to each fetched page, filled with
 * formatted sums of the payment-plan amounts, and fills next-auditor text when the rows carry that
 * field. Unaudit runs in two passes: beforeDoOperation checks a chain of blocking conditions,
 * cancels the first attempt and opens a modal reason form. closedCallBack then turns the returned
 * reason into a message and re-invokes unaudit with opKey "true", which skips those checks. After
 * a successful stopreim, the stop-pay form opens in a new tab for the first selected row.
 */
package shkd.fi.fr.plugin.form;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fr.utils.ViewFlowchartUtil;

/**
 * Holds no instance state, so each handler reads the current selection from the view or the
 * operation source.
 */
public class GLReimPayBillListPlugin extends AbstractListPlugin {

    /**
     * Form id of the modal reason dialog, also used as the close-callback action id that
     * closedCallBack matches.
     */
    private static final String UNAUDITMSG = "fr_unauditmsg";
    private static final String PAYBILL_FROMID = "fr_glreim_paybill";
    /**
     * Placed between reason, user name and time in getMsg.
     */
    private static final String UNAUDITMSG_SPLIT = "|";
    /**
     * Form id opened after a successful stopreim, with the selected bill's primary key as its pk.
     */
    private static final String STOPREIM = "fr_glreim_stop_pay";
    /**
     * Entity queried both for the unaudit status checks and for the payment-plan amounts.
     */
    private static final String ENTRY_SHKD_ER_SALARYGRANT = "shkd_er_salarygrant";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // getData runs per page (start, limit), so the extra queries cover only the rows being
        // shown.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // Both totals are String properties so they can hold the currency sign and
                // grouping separators, not just numbers.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("totalunsettleamt", String.class, null));
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("totalsettleamt", String.class, null));
                List<String> ids = new ArrayList<>();
                dynObjs.forEach(v -> {
                    ids.add(String.valueOf(v.getPkValue()));
                });
                // An empty page skips both lookups, and the size check also keeps dynObjs.get(0)
                // from running on no rows.
                if (ids.size() > 0) {
                    setUnsettleAmt(dynObjs, ids);
                    // The next auditor is filled only when the row type of the first row has a
                    // nextauditor property, otherwise set would have no field to write.
                    if (dynObjs.get(0).getDataEntityType().getProperties().containsKey("nextauditor")) {
                        setNextAuditor(dynObjs, ids);
                    }
                }
                return dynObjs;
            }
        });
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        // Counts selected rows of the list control billlistap, not distinct bills, so several rows
        // of one bill still count as more than one.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        // Image review and flowchart view handle one bill; with two or more selected rows the
        // click is cancelled and a tip is shown.
        if( "imagereview".equals(itemKey) || "viewflowchart".equals(itemKey) ) {
            if(primaryKeys.length>1) {
                getView().showTipNotification(
                        ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                                "GLReimPayBillListPlugin_6", "shkd-fi-fr-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
        }
        else if( "stopreim".equals(itemKey) ) {
            if(primaryKeys.length>1) {
                getView().showTipNotification(
                        ResManager.loadKDString("\"止付\"不支持批量操作。",
                                "GLReimPayBillListPlugin_10", "shkd-fi-fr-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Built from getClass(), so it is the class's toString ("class ...") plus the method name;
        // it prefixes the algo keys of the DB queries.
        final String algoKey = getClass() + ".beforeDoOperation()";
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (StringUtils.equals("unaudit", operateKey)) {
            ListSelectedRowCollection selectedRows = source.getListSelectedData();
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            if (selectedRows.isEmpty()) {
                return;
            }

            // An absent variable reads as "false", meaning a first attempt; closedCallBack sets
            // "true" so the re-invoked unaudit returns here before any check.
            String opKey = source.getOption().getVariableValue("opKey", "false");
            if ("true".equals(opKey)) {
                return;
            }
            // Rows that all share one primary key count as a single selection; only rows of
            // different bills are rejected.
            boolean multiSelect = isMultiSelect(selectedRows);
            if (multiSelect) {
                getView().showTipNotification(
                        ResManager.loadKDString("单据不支持批量反审核。", "GLReimPayBillListPlugin_1",
                                "fi-fr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            /**
             * 若生成凭证，不允许反审核
             */
            QFilter filter = new QFilter("sourcebillid", "in", primaryKeys);
            boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
            if (isExist) {
                getView().showTipNotification(ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。",
                        "GLReimPayBillListPlugin_0", "fi-fr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            /**
             * 若被总账收款申请单核销引用，不可反审核
             */
            ListSelectedRow bill = selectedRows.get(0);
            Object[] paramArr = {bill.getBillNo()};
            // Matches by bill number: receipt bills whose write-off entries carry this number as
            // source are listed in the tip, for example "[R1, R2]" from Arrays.toString.
            String sql = "select fbillno from t_fr_glrrecbill where fid in "
                    +"(select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
            try (DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
                if (!ds.isEmpty()) {
                    List<String> list = new ArrayList<>();
                    for (final Row row : ds) {
                        String message = row.getString("fbillno");
                        list.add(message);
                    }
                    // 当前单据已被总账收款申请单%1$s核销引用，不允许反审核，请先取消核销引用。
                    String message = String.format(
                            ResManager.loadKDString(
                                    "当前单据已被总账收款申请单%1$s核销引用，不允许反审核，请先取消核销引用。",
                                    "GLReimPayBillListPlugin_5", "fi-fr-formplugin", new Object[0]),
                            Arrays.toString(list.toArray()));
                    getView().showTipNotification(message);
                    args.setCancel(true);
                    return;
                }
            }

            /**
             * 非审核通过状态或已止付，不允许反审核
             */
            QFilter idFilter = new QFilter("id", "=", bill.getPrimaryKeyValue());
            // Reads status and stop-pay flag by id; only billstatus "D" passes, and a true stoppay
            // then cancels as well.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTRY_SHKD_ER_SALARYGRANT
                    , "billstatus, stoppay", idFilter.toArray());

            String billStatus = (String) dynamicObject.get("billstatus");
            if (!"D".equals(billStatus)) {
                getView().showTipNotification(
                        ResManager.loadKDString("单据为非审核通过状态，无法进行反审核。",
                                "GLReimPayBillListPlugin_3", "fi-fr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean stoppay = dynamicObject.getBoolean("stoppay");
            if (stoppay) {
                getView().showTipNotification(
                        ResManager.loadKDString("止付单不允许反审核。",
                                "GLReimPayBillListPlugin_11", "fi-fr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            /**
             * 若存在下游单据，不能进行反审核操作
             */
            paramArr[0] = bill.getPrimaryKeyValue();
            sql = "select fid from t_fr_receiptchangebill where fsourcebill  = (?)";
            try (DataSet dataSet = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
                if (!dataSet.isEmpty()) {
                    String message = ResManager.loadKDString("存在下游单据，不能进行反审核。", "GLReimPayBillListPlugin_2",
                            "fi-fr-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                    args.setCancel(true);
                    return;
                }
            }

            // All checks passed on the first pass, so the operation itself is cancelled and runs
            // only when the reason form returns data.
            if ("false".equals(opKey)) {
                args.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(GLReimPayBillListPlugin.UNAUDITMSG);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, GLReimPayBillListPlugin.UNAUDITMSG));
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (GLReimPayBillListPlugin.UNAUDITMSG.equals(actionId)) {
            // A null return, for example when the dialog is closed without confirming, ends here
            // and unaudit is not re-run.
            Map<String, String> returnData = (Map) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            String msg = returnData.get("msg");
            msg = getMsg(msg);
            final OperateOption operateOption = OperateOption.create();
            // Stores the message under the bill number plus "msg", so bill "B001" gives key
            // "B001msg"; it uses the first selected row, the same bill that was checked.
            operateOption.setVariableValue(getSelectedRows().get(0).getBillNo() + "msg", msg);
            // Makes beforeDoOperation return at its opKey check, so this second invocation does
            // not reopen the dialog.
            operateOption.setVariableValue("opKey", "true");
            getView().invokeOperation("unaudit", operateOption);
        }
    }

    /**
     * Builds "reason|user|time" joined by UNAUDITMSG_SPLIT, the time on a 24-hour clock.
     */
    public String getMsg(String msg) {
        // Uses the current request's user name and builds a new SimpleDateFormat per call, which
        // formats in the JVM default time zone.
        String userName = RequestContext.get().getUserName();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = dateFormat.format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(msg).append(GLReimPayBillListPlugin.UNAUDITMSG_SPLIT).append(userName)
                .append(GLReimPayBillListPlugin.UNAUDITMSG_SPLIT).append(format);
        return sb.toString();
    }

    /*
     * 若有多条且选中多条，1条不提示
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        if (rows.size() > 1) {
            for (int i = 0; i < rows.size() - 1; i++) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                if (!curr.getPrimaryKeyValue().equals(next.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();

        // Only a successful stopreim opens the form, loaded with the first selected row's key and
        // flagged by the custom param stopreim = "true".
        if("stopreim".equals(opKey)) {
            OperationResult opResult = e.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("stopreim", "true");
                formShowParameter.setFormId(STOPREIM);
                ListSelectedRowCollection selectedRows = getSelectedRows();
                Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                formShowParameter.setPkId(selectId);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, STOPREIM));
                getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Rows are matched by row key, not by the selection order.
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
        int rowIdx = args.getRowIndex();
        if("nextauditor".equals(fieldName)){
            // On the nextauditor column the default link action is cancelled, and the workflow
            // flowchart is shown for the bill of the clicked row on this list page.
            args.setCancel(true);
            Object billid = getSelectRowId(selectedRows,rowIdx);
            ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billid);
        }
    }

    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Clears the default of the accounting-org name filter and gives createtime the preset
        // value "63"; other common filter columns keep their defaults.
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn column = iterator.next();
            CommonFilterColumn commFilter = (CommonFilterColumn)column;
            String columnName = column.getFieldName();
            if ("accountingorg.name".equals(columnName)) {
                column.setDefaultValue("");
            }else if(StringUtils.equals(columnName, "createtime")){
                column.setDefaultValue("63");
            }
        }
    }

    /**
     * 设置单据的下一处理人
     *
     * @param collection data
     * @param ids billids
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        // Results are keyed by id string; bills with no entry get an empty string rather than
        // null.
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    /**
     * Sums the unsettleamt and settledamt of each bill's paymentplan entries, rounds them half-up
     * to the currency's amtprecision and prefixes the currency sign. Sums below 1 use plain
     * BigDecimal text, larger sums use grouping; for precision 2, 12345.675 becomes sign +
     * "12,345.68".
     */
    private void setUnsettleAmt(DynamicObjectCollection collection, List<String> ids) {

        // Ids come from String.valueOf of the keys and are parsed back to Long for the filter, so
        // a non-numeric key throws NumberFormatException.
        List<Long> idsList = ids.stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
        Map<String, String> unsettleAmt = new HashMap<>(32);
        Map<String, String> settleAmt = new HashMap<>(32);
        QFilter qFilter = new QFilter("id", "in", idsList);
        DynamicObject[] recDyos = BusinessDataServiceHelper.load(ENTRY_SHKD_ER_SALARYGRANT,
                "id, currencyfield, paymentplan.unsettleamt, paymentplan.settledamt", new QFilter[] {qFilter});
        for(final DynamicObject recDyo : recDyos) {
            String id = recDyo.getString("id");
            BigDecimal unsettleamtSum = BigDecimal.ZERO;
            BigDecimal settleamtSum = BigDecimal.ZERO;
            DynamicObjectCollection collects = recDyo.getDynamicObjectCollection("paymentplan");
            // A bill with no plan entries keeps both sums at zero, which at precision 2 prints as
            // sign + "0.00".
            if (collects.size() > 0) {
                for (final DynamicObject collect : collects) {
                    unsettleamtSum = unsettleamtSum.add(collect.getBigDecimal("unsettleamt"));
                    settleamtSum = settleamtSum.add(collect.getBigDecimal("settledamt"));
                }
            }

            DynamicObject currencyfield = (DynamicObject) recDyo.get("currencyfield");
            // A bill without a currency gets no map entry, so its two columns show empty strings.
            if (currencyfield != null) {
                int oriPrec = currencyfield.getInt("amtprecision");
                unsettleamtSum = unsettleamtSum.setScale(oriPrec, BigDecimal.ROUND_HALF_UP);
                settleamtSum = settleamtSum.setScale(oriPrec, BigDecimal.ROUND_HALF_UP);
                // Below-one values, which includes negatives, skip grouping: -1234.5 at precision
                // 2 prints as sign + "-1234.50", and 0.456 prints as sign + "0.46".
                if (unsettleamtSum.compareTo(BigDecimal.ONE) < 0) {
                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(unsettleamtSum.toString());
                    unsettleAmt.put(id, settleamtSumStr);
                } else {
                    // Pattern for precision 2 is "###,###.00", so 12345.6 becomes "12,345.60";
                    // precision 0 has no decimal point.
                    StringBuilder amtPatten = new StringBuilder(oriPrec > 0 ? "###,###." : "###,###");
                    for (int i = 0; i < oriPrec; i++) {
                        amtPatten.append("0");
                    }
                    DecimalFormat amtFormat = new DecimalFormat(amtPatten.toString());

                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(amtFormat.format(unsettleamtSum));
                    unsettleAmt.put(id, settleamtSumStr);
                }
                // The settled sum follows the same rule: plain text below 1, a grouped pattern
                // with oriPrec zero digits otherwise.
                if (settleamtSum.compareTo(BigDecimal.ONE) < 0) {
                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(settleamtSum.toString());
                    settleAmt.put(id, settleamtSumStr);
                } else {
                    StringBuilder amtPatten = new StringBuilder(oriPrec > 0 ? "###,###." : "###,###");
                    for (int i = 0; i < oriPrec; i++) {
                        amtPatten.append("0");
                    }
                    DecimalFormat amtFormat = new DecimalFormat(amtPatten.toString());

                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(amtFormat.format(settleamtSum));
                    settleAmt.put(id, settleamtSumStr);
                }
            }
        }

        // Writes the strings back into the page rows and uses an empty string for any id missing
        // from the maps.
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set("totalunsettleamt", unsettleAmt.get(id) == null ? "" : unsettleAmt.get(id));
            v.set("totalsettleamt", settleAmt.get(id) == null ? "" : settleAmt.get(id));
        });
    }


    /**
     * Scans the selection for the row whose key equals the clicked index and parses its primary
     * key through its string form; it returns null if no selected row matches.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows,int rowIndex){
        int size = selectedRows.size();
        for(int i =0;i<size;i++){
            int rowKey = selectedRows.get(i).getRowKey();
            if (rowIndex == rowKey ) {
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue()+"");
            }
        }
        return null;
    }
}
