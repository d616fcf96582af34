// Stand-in for the host platform: loads and queries over the store. All filters of one call are one
// condition over joined rows: an object is taken once per combination of the entry rows that the
// filter, select and order paths go through, and conditions on one entry hold on the same row.
package kdhost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Filters are evaluated in memory, over every stored object of the entity. joins fans an object
 * out into one binding per combination of its entry rows, and Match holds one such binding. test
 * and compare judge each filter on a Match. query then sorts the matches, cuts them to top and
 * flattens them into rows.
 */
public final class Query {
    private Query() {
    }

    /** One object of a query with the entry rows bound per entry path. */
    public static final class Match {
        final DynamicObject object;
        final Map<String, DynamicObject> rows;

        Match(DynamicObject object, Map<String, DynamicObject> rows) {
            this.object = object;
            this.rows = rows;
        }

        public Object value(String path) {
            return walk(object, path, rows);
        }
    }

    public static List<Match> matches(String entity, Collection<String> paths, QFilter[] filters) {
        Set<String> all = new LinkedHashSet<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                properties(f, all);
            }
        }
        List<Match> out = new ArrayList<>();
        for (DynamicObject o : Store.table(entity)) {
            for (Map<String, DynamicObject> rows : joins(o, all)) {
                Match m = new Match(o, rows);
                if (Arrays.stream(filters == null ? new QFilter[0] : filters).allMatch(f -> f == null || test(f, m))) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** Loaded copies of the objects that match, each once, in store order. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        Set<DynamicObject> found = new LinkedHashSet<>();
        for (Match m : matches(entity, new ArrayList<>(), filters)) {
            found.add(m.object);
        }
        return found.stream().map(Store::loaded).toArray(DynamicObject[]::new);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !matches(entity, new ArrayList<>(), filters).isEmpty();
    }

    /** Flat rows, one per joined match, named by the select text or its alias. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Map<String, String> columns = new java.util.LinkedHashMap<>();
        for (String col : select.split(",")) {
            String[] parts = col.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        List<String[]> order = new ArrayList<>();
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = o.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                order.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        List<String> paths = new ArrayList<>(columns.values());
        order.forEach(o -> paths.add(o[0]));
        List<Match> ms = matches(entity, paths, filters);
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] o = order.get(i);
            Comparator<Match> c = (a, b) -> compare(a.value(o[0]), b.value(o[0]));
            ms.sort("desc".equals(o[1]) ? c.reversed() : c);
        }
        DynamicObjectType type = new DynamicObjectType(entity, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Match m : ms) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            columns.forEach((name, path) -> {
                Object v = m.value(path);
                if (v == null && path.trim().endsWith(".id")) {
                    v = 0L; // an empty reference (or no entry row) is id 0
                }
                row.set(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof DynamicObjectCollection ? null : v);
            });
            rows.add(row);
        }
        return rows;
    }

    private static void properties(QFilter f, Set<String> into) {
        into.add(f.getProperty());
        for (Object[] n : f.getNests()) {
            properties((QFilter) n[1], into);
        }
    }

    private static List<Map<String, DynamicObject>> joins(DynamicObject root, Collection<String> paths) {
        Set<String> prefixes = new TreeSet<>(Comparator.comparingInt((String p) -> p.split("\\.").length).thenComparing(p -> p));
        for (String p : paths) {
            String[] segs = p.trim().split("\\.");
            for (int i = 1; i <= segs.length; i++) {
                prefixes.add(String.join(".", Arrays.copyOf(segs, i)));
            }
        }
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String prefix : prefixes) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                Object v = walk(root, prefix, b);
                if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Map<String, DynamicObject> b2 = new HashMap<>(b);
                        b2.put(prefix, row);
                        next.add(b2);
                    }
                } else if (v instanceof DynamicObjectCollection) {
                    Map<String, DynamicObject> b2 = new HashMap<>(b);
                    b2.put(prefix, null);
                    next.add(b2);
                } else {
                    next.add(b);
                }
            }
            out = next;
        }
        return out;
    }

    /** The value at a dotted path, through references (as stored now) and the bound entry rows. */
    static Object walk(DynamicObject root, String path, Map<String, DynamicObject> rows) {
        Object cur = root;
        String prefix = null;
        for (String seg : path.trim().split("\\.")) {
            prefix = prefix == null ? seg : prefix + "." + seg;
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            if (o != root && Store.isEntity(o)) {
                o = Store.resolve(o);
            }
            cur = rows.containsKey(prefix) ? rows.get(prefix) : o.get(seg);
        }
        return cur;
    }

    static boolean test(QFilter f, Match m) {
        boolean result = compare(m.value(f.getProperty()), f.getCP(), f.getValue());
        for (Object[] n : f.getNests()) {
            boolean next = test((QFilter) n[1], m);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean compare(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (op) {
            case "is":
            case "is null":
                return actual == null || "".equals(actual);
            case "is not":
            case "is not null":
                return !(actual == null || "".equals(actual));
            case "in":
            case "not in": {
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                        : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : new ArrayList<>();
                Object a = actual;
                boolean found = values.stream().anyMatch(v -> same(a, v));
                return "in".equals(op) == found;
            }
            case "=":
                return same(actual, expected);
            case "<>":
            case "!=":
                return !same(actual, expected);
            default:
                // A missing value compares as zero against a number, so amount < 5 takes an object
                // whose amount is empty, whereas SQL gives no row for a NULL column in such a
                // comparison.
                if (actual == null && expected instanceof Number) {
                    actual = BigDecimal.ZERO;
                }
                if (actual == null || expected == null) {
                    return false;
                }
                int c = compare(actual, expected);
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("operator " + cp);
                }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            // A null here equals "", any zero and false, so a filter field = 0 also takes objects
            // whose field is empty, whereas SQL's = never matches NULL.
            return other == null || "".equals(other) || other instanceof Number && ((Number) other).doubleValue() == 0
                    || Boolean.FALSE.equals(other);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        return compare(a, b) == 0;
    }

    /** Numbers by value, dates by time, else text; nulls first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Values.toBigDecimal(a).compareTo(Values.toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        return a.toString().compareTo(b.toString());
    }
}
