// Stand-in for the host platform: runs the given SQL with its parameters on the route's H2 database.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kdhost.Database;
import kdhost.Rows;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new Rows(Database.query(route.getRouteKey(), sql, params));
    }
}
