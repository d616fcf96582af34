// Stand-in for the host platform: the view of an open form or list. It holds the plug-ins bound to the
// form id (form.<formId>) or the list's entity (list.<entity>), the model, the controls (billlistap a
// BillList, a key starting with "toolbar" a Toolbar, any other key a field's BasedataEdit), and it calls
// the plug-ins' events in the host's order. Every line it shows goes through Host.show, prefixed with
// the form id.
package kdhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    final String formId;
    final String entity;
    final boolean list;
    final String pageId;
    final List<AbstractFormPlugin> plugins;
    final FormModel model;
    final FormShowParameter parameter;
    private final String settings;
    private final Map<String, Control> controls = new HashMap<>();
    private DynamicObjectCollection rows;
    private ConfirmCallBackListener confirm;
    Object returnData;

    FormView(String formId, String entity, boolean list, FormShowParameter parameter, DynamicObject data, String pageId) {
        this.formId = formId;
        this.entity = entity;
        this.list = list;
        this.parameter = parameter;
        this.pageId = pageId;
        this.settings = list ? "list." + entity : "form." + formId;
        this.plugins = Settings.plugins(settings);
        this.model = new FormModel(this, data);
    }

    void show(String line) {
        Host.show("[" + formId + "] " + line);
    }

    private List<String> setting(String name) {
        String v = Settings.get(settings + "." + name);
        List<String> out = new ArrayList<>();
        for (String s : v == null ? new String[0] : v.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> out.add((AbstractListPlugin) p));
        return out;
    }

    /** Opening: registerListener, then for a list filterContainerInit, for a form afterCreateNewData (new data) and afterBindData. */
    void open(boolean isNew) {
        String style = parameter.getOpenStyle().getShowType() == null ? "" : " " + parameter.getOpenStyle().getShowType();
        String params = parameter instanceof BillShowParameter && !((BillShowParameter) parameter).getCustomParams().isEmpty()
                ? " params " + ((BillShowParameter) parameter).getCustomParams() : "";
        show((list ? "list opened" : "form opened" + (isNew ? " with new data " : " on ")
                + Show.values(model.getDataEntity())) + style + params);
        plugins.forEach(p -> p.setView(this));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        if (list) {
            FilterContainerInitArgs args = new FilterContainerInitArgs();
            setting("filter").forEach(c -> args.getFilterContainerInitEvent().getCommonFilterColumns().add(new CommonFilterColumn(c)));
            listPlugins().forEach(p -> p.filterContainerInit(args));
            for (FilterColumn c : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                show("filter " + c.getFieldName() + " default = " + c.getDefaultValue());
            }
        } else {
            if (isNew) {
                plugins.forEach(p -> p.afterCreateNewData(e));
            }
            plugins.forEach(p -> p.afterBindData(e));
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Any key yields a control here, built from the key's text alone and kept for later calls,
        // while the platform hands back the control that the form's layout defines for that key.
        return (T) controls.computeIfAbsent(key, k -> "billlistap".equals(k) ? new BillList(k)
                : k.startsWith("toolbar") ? new Toolbar(k) : new BasedataEdit(k));
    }

    /**
     * Only a line is shown here, while the platform's setVisible actually shows or hides the named
     * controls on the form.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        show("visible " + String.join(",", keys) + " = " + visible);
    }

    /**
     * As with setVisible, only a line is shown, while the platform's setEnable actually locks or
     * unlocks the named controls.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        show("enabled " + String.join(",", keys) + " = " + enable);
    }

    @Override
    public void updateView(String key) {
        Map<String, Object> values = model.getDataEntity().getValues();
        show("view updated: " + key + (values.containsKey(key) ? " = " + Show.describe(values.get(key)) : ""));
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        show("confirm (" + options + "): " + message);
    }

    /** The user answers the confirm shown last: confirmCallBack on the plug-in that asked. */
    void answer(String answer) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        show("confirm answered " + answer);
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), MessageBoxResult.valueOf(answer)));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show("shows form " + parameter.getFormId());
        Forms.open(parameter, null);
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        show("invokes operation " + operationKey + " with " + option);
        return operate(operationKey, option);
    }

    /** A form operation: beforeDoOperation, the operation on the form's object or the list's selected rows unless cancelled, afterDoOperation. */
    OperationResult operate(String opKey, OperateOption option) {
        ListSelectedRowCollection selected = list ? ((BillList) getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(opKey, option, selected));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            show("operation " + opKey + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult r = list ? Operations.execute(opKey, entity, selected.getPrimaryKeyValues(), option)
                : Operations.execute(opKey, entity, new DynamicObject[]{model.getDataEntity()}, option);
        show("operation " + opKey + ": " + r);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(opKey, r);
        plugins.forEach(p -> p.afterDoOperation(after));
        return r;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    /**
     * A toolbar item clicked: beforeItemClick, then itemClick unless cancelled, on the plug-ins of a bill or list
     * and the toolbar's listeners (a dynamic form's plug-in hears it only as a listener it added); then the item's
     * operation, if any.
     */
    void click(String toolbar, String item, String opKey) {
        List<ItemClickListener> listeners = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractBillPlugIn || p instanceof AbstractListPlugin).forEach(listeners::add);
        for (ItemClickListener l : ((Toolbar) getControl(toolbar)).getItemClickListeners()) {
            if (listeners.stream().noneMatch(x -> x == l)) {
                listeners.add(l);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(item);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            show("click on " + item + " cancelled");
            return;
        }
        show("clicked " + item);
        ItemClickEvent click = new ItemClickEvent(item);
        listeners.forEach(l -> l.itemClick(click));
        if (opKey != null) {
            operate(opKey, OperateOption.create());
        }
    }

    /** An F7: on a list, the filter panel's (filterContainerBeforeF7Select); on a form, the field's listeners. Shows the rows it offers. */
    void f7(String field) {
        String offered = Settings.get(settings + ".f7." + field);
        List<QFilter> filters = new ArrayList<>();
        if (list) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(field);
            listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
            filters.addAll(e.getQfilters());
        } else {
            ListShowParameter p = new ListShowParameter();
            p.setFormId(offered);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(p);
            ((BasedataEdit) getControl(field)).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
            if (e.isCancel()) {
                show("F7 " + field + " cancelled");
                return;
            }
            if (p.getListFilterParameter().getFilter() != null) {
                filters.add(p.getListFilterParameter().getFilter());
            }
        }
        show("F7 " + field + " offers " + offered + (filters.isEmpty() ? "" : " where " + filters) + ":");
        for (DynamicObject o : Query.load(offered, filters.toArray(new QFilter[0]))) {
            show("  " + Show.values(o));
        }
    }

    /** The draw list of a source entity for this form's object: afterBuildDrawFilter on convert.<source>.<entity>, then the source rows the filter offers. */
    void draw(String source, QFilter ruleFilter) {
        AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(model.getDataEntity(), ruleFilter);
        for (AbstractConvertPlugIn p : Settings.<AbstractConvertPlugIn>plugins("convert." + source + "." + entity)) {
            p.afterBuildDrawFilter(e);
        }
        QFilter f = e.getPlugFilter();
        show("draw list of " + source + (f == null ? "" : " where " + f) + ":");
        for (Query.Match m : Query.matches(source, new ArrayList<>(), f == null ? new QFilter[0] : new QFilter[]{f})) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            m.object.getValues().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    j.add(k + "=" + Show.describe(v));
                }
            });
            StringBuilder line = new StringBuilder(j.toString());
            m.rows.forEach((entry, row) -> line.append(' ').append(entry).append('=').append(row == null ? "[]" : Show.values(row)));
            show("  " + line);
        }
    }

    /** A list page: setFilter and beforeCreateListDataProvider on the list plug-ins, then the provider's getData(start, limit). */
    void page(int start, int limit) {
        SetFilterEvent e = new SetFilterEvent();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            e.getQFilters().add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        listPlugins().forEach(p -> p.setFilter(e));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        Lists.bind(provider, entity, setting("columns"), e.getQFilters());
        rows = provider.getData(start, limit);
        show("rows from " + start + (e.getQFilters().isEmpty() ? "" : " where " + e.getQFilters()) + ":");
        rows.forEach(r -> show("  " + Show.values(r)));
    }

    /** The user selects rows of the page shown last (by their index on it). */
    void select(List<Object> indexes) {
        ListSelectedRowCollection selected = ((BillList) getControl("billlistap")).getSelectedRows();
        selected.clear();
        for (Object i : indexes) {
            int index = ((Number) i).intValue();
            Object pk = rows.get(index).getPkValue();
            DynamicObject stored = Store.load(entity, pk);
            selected.add(new ListSelectedRow(pk, stored == null ? null : stored.getString("billno"), index));
        }
        show("selected rows " + indexes + ": ids " + Arrays.toString(selected.getPrimaryKeyValues()));
    }

    /** A hyperlink of a row of the page shown last; unless a plug-in cancels it, the host opens that row's bill. */
    void link(String field, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(field, row);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(entity);
            p.setPkId(rows.get(row).getPkValue());
            showForm(p);
        }
    }
}
