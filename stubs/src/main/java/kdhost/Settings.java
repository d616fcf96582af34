// Stand-in for the host platform: the host's metadata, read from every kdhost.properties on the
// classpath (each module ships its own): plug-in bindings (op., form., list., import., convert.) and
// declared field types (schema.), an entity kept in another entity's table (table.). Values of one
// key from several files are joined with commas.
package kdhost;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Settings {
    private static Map<String, String> all;

    private Settings() {
    }

    public static synchronized Map<String, String> all() {
        if (all == null) {
            Map<String, String> read = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = Settings.class.getClassLoader().getResources("kdhost.properties");
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        p.load(r);
                    }
                    for (String k : p.stringPropertyNames()) {
                        read.merge(k, p.getProperty(k).trim(), (a, b) -> a + "," + b);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            all = read;
        }
        return all;
    }

    public static String get(String key) {
        return all().get(key);
    }

    /** The plug-ins bound under a key, instantiated anew, in the order the settings list them. */
    public static <T> List<T> plugins(String key) {
        List<T> plugins = new ArrayList<>();
        String names = get(key);
        if (names != null) {
            for (String n : names.split(",")) {
                if (!n.trim().isEmpty()) {
                    plugins.add(Settings.<T>instantiate(n.trim()));
                }
            }
        }
        return plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
