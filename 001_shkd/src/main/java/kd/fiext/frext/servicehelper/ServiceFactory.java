/*
 * Looks up an implementation class name by short service name in a fixed static map and returns
 * the platform-held singleton of that class; the typed overload keys on the class's simple name.
 */
package kd.fiext.frext.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂类，服务以单例模式创建
 */
public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<String, String>();

    //备注这边修改服务清单
    static {
        serviceMap.put("GLPayBillWriteBackService", "shkd.fi.fr.mservice.GLPayBillWriteBackServiceImpl");
    }

    public static <T>T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // Unknown names fail at once with a localized message instead of returning null.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-fr-servicehelper", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
