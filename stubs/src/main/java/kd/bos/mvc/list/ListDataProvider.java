// Stand-in for the host platform: gives a list its rows a page at a time; the host sets what to read (kdhost view).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    public DynamicObjectCollection getData(int start, int limit) {
        return kdhost.Lists.page(this, start, limit);
    }
}
