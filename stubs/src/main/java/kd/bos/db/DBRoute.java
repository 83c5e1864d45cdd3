/* Stand-in of the host platform's database route: one in-memory store serves every route. */
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
