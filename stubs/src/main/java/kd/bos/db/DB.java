/* Stand-in of the host platform's SQL access: runs the project's statements on the in-memory store. */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.MemSql;
import kd.bos.stub.MemStore;

/**
 * Here the route and algoKey are ignored, and every call uses the one in-memory store; the
 * platform's DB uses the route's database instead.
 */
public class DB {

    /** Returns the number of rows whose WHERE matched. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return MemSql.execute(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        MemSql.execute(sql, new Object[0]);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = MemSql.execute(sql, paramsList.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return MemSql.query(sql, new Object[0]);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return MemSql.exists(tableName);
    }

    public static long genLongId(String tableName) {
        return MemStore.newId();
    }

    public static long genGlobalLongId() {
        return MemStore.newId();
    }
}
