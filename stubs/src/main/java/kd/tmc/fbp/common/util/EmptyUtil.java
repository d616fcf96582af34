// Stand-in for the host platform: emptiness: null, blank text, or an empty collection, map or array.
package kd.tmc.fbp.common.util;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof String && ((String) o).trim().isEmpty()
                || o instanceof Collection && ((Collection<?>) o).isEmpty()
                || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o instanceof Object[] && ((Object[]) o).length == 0;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }
}
