// Stand-in for the host platform: cache regions by name, each a map in memory.
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String appId, String region, String name) {
        return REGIONS.computeIfAbsent(appId + "/" + region + "/" + name, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        });
    }
}
