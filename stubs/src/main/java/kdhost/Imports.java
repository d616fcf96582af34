// Stand-in for the host platform: the import path (written with the operations).
package kdhost;

import java.util.List;

public final class Imports {
    private Imports() {
    }

    public static void run(String entity, List<Object> rows) {
        throw new UnsupportedOperationException("import: issue 4");
    }
}
