// Stand-in of the host platform (not the platform): a database route; every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
