// Stand-in for the host platform: the runner. It plays the host's part of every start from a scenario
// file (JSON): the current user, the data to put in the store, SQL rows to seed, and the steps a user or
// the scheduler takes. After each step it prints what the host shows, and at the end the stored objects
// of the entities the scenario names. See README.md for the scenario format.
package kdhost;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs a scenario on an empty host: loads it, takes its steps, shows the entities it names. */
    @SuppressWarnings("unchecked")
    public static void run(String scenarioJson) {
        Map<String, Object> scenario = load(scenarioJson);
        int n = 0;
        for (Object step : (List<Object>) scenario.getOrDefault("steps", new ArrayList<>())) {
            Map<String, Object> s = (Map<String, Object>) step;
            System.out.println("== step " + ++n + ": " + JSON.toJSONString(s));
            step(s);
        }
        for (Object entity : (List<Object>) scenario.getOrDefault("show", new ArrayList<>())) {
            System.out.println("== stored " + entity + ":");
            for (DynamicObject o : Store.table((String) entity)) {
                System.out.println("  " + Show.values(o));
            }
        }
    }

    /** Empties the host and puts in the scenario's user, data and SQL rows; gives the scenario back. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(String scenarioJson) {
        Map<String, Object> scenario = (Map<String, Object>) plain(JSON.parseObject(scenarioJson, Feature.OrderedField));
        Host.reset();
        Map<String, Object> user = (Map<String, Object>) scenario.get("user");
        if (user != null) {
            List<Long> orgs = new ArrayList<>();
            ((List<Object>) user.getOrDefault("orgs", new ArrayList<>())).forEach(o -> orgs.add((Long) o));
            Host.user((Long) user.get("id"), (String) user.get("name"), orgs, Boolean.TRUE.equals(user.get("allOrgs")));
        }
        Map<String, Object> data = (Map<String, Object>) scenario.getOrDefault("data", new LinkedHashMap<>());
        data.forEach((entity, rows) -> ((List<Object>) rows).forEach(
                row -> Store.save(new DynamicObject[]{object(entity, (Map<String, Object>) row)})));
        Map<String, Object> sql = (Map<String, Object>) scenario.getOrDefault("sql", new LinkedHashMap<>());
        sql.forEach((route, tables) -> ((Map<String, Object>) tables).forEach((table, rows) ->
                ((List<Object>) rows).forEach(row -> Database.insert(route, table, (Map<String, Object>) row))));
        return scenario;
    }

    @SuppressWarnings("unchecked")
    public static void step(Map<String, Object> s) {
        switch ((String) s.get("do")) {
            case "task":
                AbstractTask task = Settings.instantiate((String) s.get("class"));
                task.execute(RequestContext.get(), (Map<String, Object>) s.getOrDefault("params", new LinkedHashMap<>()));
                break;
            case "service":
                service(s);
                break;
            case "operate": {
                OperateOption option = OperateOption.create();
                ((Map<String, Object>) s.getOrDefault("option", new LinkedHashMap<>())).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
                OperationResult r = OperationServiceHelper.executeOperate((String) s.get("op"), (String) s.get("entity"),
                        ((List<Object>) s.get("ids")).toArray(), option);
                Host.show("operation " + s.get("op") + " on " + s.get("entity") + ": " + r);
                break;
            }
            case "import":
                Imports.run((String) s.get("entity"), (List<Object>) s.get("rows"));
                break;
            default:
                Forms.step(s);
        }
    }

    /** Calls a method of a service that the project's ServiceFactory hands out, as the host calls it. */
    @SuppressWarnings("unchecked")
    private static void service(Map<String, Object> s) {
        List<Object> args = new ArrayList<>();
        ((List<Object>) s.getOrDefault("args", new ArrayList<>())).forEach(a -> args.add(value(a)));
        try {
            Object service = Class.forName("kd.fiext.frext.servicehelper.ServiceFactory")
                    .getMethod("getService", String.class).invoke(null, s.get("service"));
            Method method = null;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(s.get("method")) && m.getParameterCount() == args.size()) {
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + s.get("method") + " with " + args.size() + " arguments");
            }
            Host.show("service " + s.get("service") + "." + s.get("method") + " returned: " + method.invoke(service, args.toArray()));
        } catch (java.lang.reflect.InvocationTargetException e) {
            Host.show("service " + s.get("service") + "." + s.get("method") + " threw: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON as plain Java: objects as ordered maps, lists, whole numbers as Long, decimals as BigDecimal. */
    @SuppressWarnings("unchecked")
    static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /**
     * A scenario value as the host hands it to the code: "@entity:id" is a reference to that stored
     * object, "yyyy-MM-dd[ HH:mm:ss]" a date, an object with "$entity" a data object of that entity (a
     * list of them an Object[]), other lists and objects stay lists and maps.
     */
    @SuppressWarnings("unchecked")
    public static Object value(Object v) {
        if (v instanceof String && ((String) v).matches("@[\\w.]+:\\d+")) {
            String[] ref = ((String) v).substring(1).split(":");
            DynamicObject o = Schema.newObject(ref[0]);
            o.set("id", Long.valueOf(ref[1]));
            return o;
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(v);
        }
        if (v instanceof Map && ((Map<String, Object>) v).containsKey("$entity")) {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) v);
            return object((String) m.remove("$entity"), m);
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, value(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(value(x)));
            boolean objects = !l.isEmpty() && l.stream().allMatch(x -> x instanceof DynamicObject);
            return objects ? l.toArray() : l;
        }
        return v;
    }

    /** A data object of an entity from a scenario row: a list of objects (or an empty list) is an entry's rows. */
    public static DynamicObject object(String entity, Map<String, Object> row) {
        DynamicObject o = Schema.newObject(entity);
        fill(o, row);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> row) {
        row.forEach((k, v) -> {
            if (v instanceof List && ((List<Object>) v).stream().allMatch(x -> x instanceof Map)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                ((List<Object>) v).forEach(r -> fill(rows.addNew(), (Map<String, Object>) r));
            } else {
                o.set(k, value(v));
            }
        });
    }
}
