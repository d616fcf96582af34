// Stand-in for the host platform: the form and list steps of the runner (written with the forms).
package kdhost;

import java.util.Map;

public final class Forms {
    private Forms() {
    }

    public static void step(Map<String, Object> step) {
        throw new UnsupportedOperationException("step " + step.get("do") + ": issue 5");
    }
}
