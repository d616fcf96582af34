// Stand-in for the host platform: list data: the page a list's data provider reads (written with the forms and lists).
package kdhost;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

public final class Lists {
    private Lists() {
    }

    public static DynamicObjectCollection page(ListDataProvider provider, int start, int limit) {
        throw new UnsupportedOperationException("lists: issue 5");
    }
}
