// Stand-in for the host platform: resource texts; the given text is the text, formatted with its args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }

    public static String loadResFormat(String description, String resourceId, String systemType, Object... args) {
        return loadKDString(description, resourceId, systemType, args);
    }
}
