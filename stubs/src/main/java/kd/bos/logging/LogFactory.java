// Stand-in for the host platform: loggers that print to standard output, "{}" filled in turn by the args.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                print("INFO", fill(format, args));
            }

            @Override
            public void error(String format, Object... args) {
                print("ERROR", fill(format, args));
            }

            private void print(String level, String msg) {
                System.out.println("  [" + level + " " + name + "] " + msg);
            }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
