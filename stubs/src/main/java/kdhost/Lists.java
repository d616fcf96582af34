// Stand-in for the host platform: list data: the page a list's data provider reads: rows of the list's
// entity that its filters let through, in store order, each with the id and the list's columns
// (list.<entity>.columns; without that setting, every header field of the stored objects).
package kdhost;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public final class Lists {
    private static final Map<ListDataProvider, Object[]> BOUND = new IdentityHashMap<>();

    private Lists() {
    }

    /** Tells a provider which list it reads: the entity, its columns and its filters. */
    static void bind(ListDataProvider provider, String entity, List<String> columns, List<QFilter> filters) {
        BOUND.put(provider, new Object[]{entity, columns, filters});
    }

    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection page(ListDataProvider provider, int start, int limit) {
        Object[] list = BOUND.get(provider);
        String entity = (String) list[0];
        Set<String> columns = new LinkedHashSet<>((List<String>) list[1]);
        if (columns.isEmpty()) {
            for (DynamicObject o : Store.table(entity)) {
                o.getValues().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection)) {
                        columns.add(k);
                    }
                });
            }
        }
        columns.add("id");
        DynamicObjectCollection all = Query.query(entity, String.join(",", columns), ((List<QFilter>) list[2]).toArray(new QFilter[0]), null, 0);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType());
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return page;
    }
}
