// Stand-in for the host platform: the host's SQL database, one in-memory H2 database per route. The
// host's own tables are created from kdhost/db-<route>.sql on the classpath when the route is first used.
package kdhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Database {
    private static final Map<String, Connection> ROUTES = new HashMap<>();
    private static int generation;

    private Database() {
    }

    private static synchronized Connection connection(String route) {
        return ROUTES.computeIfAbsent(route, r -> {
            try {
                Connection c = DriverManager.getConnection("jdbc:h2:mem:" + r + "_" + generation + ";DB_CLOSE_DELAY=-1");
                try (InputStream in = Database.class.getClassLoader().getResourceAsStream("kdhost/db-" + r + ".sql");
                     Statement st = c.createStatement()) {
                    if (in != null) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.trim().isEmpty()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
                return c;
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static synchronized void reset() {
        for (Connection c : ROUTES.values()) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // the database is dropped with its last connection
            }
        }
        ROUTES.clear();
        generation++;
    }

    public static synchronized List<Map<String, Object>> query(String route, String sql, Object[] params) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seeds a row into a table of the route. */
    public static synchronized void insert(String route, String table, Map<String, Object> row) {
        String cols = String.join(",", row.keySet());
        String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
        try (PreparedStatement ps = connection(route).prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")")) {
            int i = 1;
            for (Object v : row.values()) {
                ps.setObject(i++, v);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
