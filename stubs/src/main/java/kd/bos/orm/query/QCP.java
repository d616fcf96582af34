// Stand-in for the host platform: the compare operators filters are written with.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_than = ">";

    private QCP() {
    }
}
