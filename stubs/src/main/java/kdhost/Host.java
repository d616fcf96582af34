// Stand-in for the host platform: the current user and the orgs they may use, what the host shows the
// user, and a reset to an empty host.
package kdhost;

import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static long userId = 1L;
    private static String userName = "admin";
    private static List<Long> orgs = new ArrayList<>();
    private static boolean allOrgs;
    private static final List<String> SHOWN = new ArrayList<>();

    private Host() {
    }

    public static void reset() {
        Store.reset();
        Database.reset();
        Forms.reset();
        SHOWN.clear();
        user(1L, "admin", new ArrayList<>(), false);
    }

    public static void user(long id, String name, List<Long> permittedOrgs, boolean hasAllOrgs) {
        userId = id;
        userName = name;
        orgs = permittedOrgs;
        allOrgs = hasAllOrgs;
    }

    public static long userId() {
        return userId;
    }

    public static String userName() {
        return userName;
    }

    public static List<Long> orgs() {
        return orgs;
    }

    public static boolean allOrgs() {
        return allOrgs;
    }

    /** Shows a line to the user (printed, and kept for whoever reads what was shown). */
    public static synchronized void show(String line) {
        SHOWN.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> shown() {
        return new ArrayList<>(SHOWN);
    }
}
