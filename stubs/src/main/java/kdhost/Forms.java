// Stand-in for the host platform: the open forms (the runner's current form on top, the forms it opened
// above it) and the runner's form and list steps. A form binds to plug-ins by form.<formId> and to the
// entity of its data by form.<formId>.entity (default: the form id); a list binds to plug-ins by
// list.<entity>. Steps work on the current form: open, set, click, formop, confirm, close, f7, draw,
// page, select, link (see README.md for their fields).
package kdhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class Forms {
    private static final List<FormView> OPEN = new ArrayList<>();
    private static int pages;

    private Forms() {
    }

    static void reset() {
        OPEN.clear();
        pages = 0;
    }

    /** The open form of a page id, or null. */
    public static FormView page(String pageId) {
        return OPEN.stream().filter(v -> v.pageId.equals(pageId)).findFirst().orElse(null);
    }

    /** Opens a form (by its parameter's form id; a bill parameter's pk opens that object, else new data with the given values) or a list parameter's list. */
    static FormView open(FormShowParameter parameter, Map<String, Object> newData) {
        String pageId = String.valueOf(++pages);
        boolean list = parameter instanceof ListShowParameter;
        String entity = list ? parameter.getFormId() : Settings.get("form." + parameter.getFormId() + ".entity");
        entity = entity == null ? parameter.getFormId() : entity;
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk != null ? Store.load(entity, pk) : Store.loaded(Runner.object(entity, newData == null ? new LinkedHashMap<>() : newData));
        if (data == null) {
            throw new IllegalArgumentException("no " + entity + " with id " + pk);
        }
        if (list) {
            ((ListShowParameter) parameter).setPageId(pageId);
        }
        FormView view = new FormView(parameter.getFormId(), entity, list, parameter, data, pageId);
        OPEN.add(view);
        view.open(pk == null);
        return view;
    }

    /** Closes a form: closedCallBack, with the data it returned, on the plug-in its opener named. */
    static void close(FormView view) {
        OPEN.remove(view);
        view.show("closed" + (view.returnData == null ? "" : ", returning " + view.returnData));
        CloseCallBack cb = view.parameter.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getActionId(), view.returnData));
        }
    }

    private static FormView current() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.get(OPEN.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public static void step(Map<String, Object> s) {
        switch ((String) s.get("do")) {
            case "open": {
                FormShowParameter p = s.containsKey("list") ? new ListShowParameter() : new BillShowParameter();
                p.setFormId((String) (s.containsKey("list") ? s.get("list") : s.get("form")));
                if (p instanceof BillShowParameter) {
                    ((BillShowParameter) p).setPkId(s.get("id"));
                }
                open(p, (Map<String, Object>) s.get("data"));
                break;
            }
            case "set":
                if (s.containsKey("rows")) {
                    current().model.setValues((String) s.get("field"), stored(Runner.value(s.get("value"))),
                            ((List<Object>) s.get("rows")).stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                    break;
                }
                current().model.setValue((String) s.get("field"), stored(Runner.value(s.get("value"))),
                        ((Number) s.getOrDefault("row", -1L)).intValue());
                break;
            case "click":
                current().click((String) s.getOrDefault("toolbar", "toolbarap"), (String) s.get("item"), (String) s.get("op"));
                break;
            case "formop": {
                OperateOption option = OperateOption.create();
                ((Map<String, Object>) s.getOrDefault("option", new LinkedHashMap<>())).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
                current().operate((String) s.get("op"), option);
                break;
            }
            case "confirm":
                current().answer((String) s.get("answer"));
                break;
            case "close": {
                FormView view = current();
                if (s.containsKey("data")) {
                    view.returnData = Runner.value(s.get("data"));
                }
                close(view);
                break;
            }
            case "f7":
                current().f7((String) s.get("field"));
                break;
            case "draw": {
                List<Object> f = (List<Object>) s.get("filter");
                current().draw((String) s.get("source"), f == null ? null : new QFilter((String) f.get(0), (String) f.get(1), Runner.value(f.get(2))));
                break;
            }
            case "page":
                current().page(((Number) s.getOrDefault("start", 0L)).intValue(), ((Number) s.getOrDefault("limit", 20L)).intValue());
                break;
            case "select":
                current().select((List<Object>) s.get("rows"));
                break;
            case "link":
                current().link((String) s.get("field"), ((Number) s.get("row")).intValue());
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s.get("do"));
        }
    }

    /** A reference the user picks is the stored object it names (the reference itself when none is stored). */
    private static Object stored(Object v) {
        if (v instanceof DynamicObject && Store.isEntity(v) && ((DynamicObject) v).getPkValue() != null) {
            DynamicObject o = Store.load(((DynamicObject) v).getDataEntityType().getName(), ((DynamicObject) v).getPkValue());
            return o == null ? v : o;
        }
        return v;
    }
}
