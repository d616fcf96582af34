// Stand-in for the host platform: JSON through fastjson; a data object is written as its values, an object
// met twice written twice (no references).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
