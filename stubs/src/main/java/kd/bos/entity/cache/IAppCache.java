// Stand-in for the host platform: an application cache region.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);
}
