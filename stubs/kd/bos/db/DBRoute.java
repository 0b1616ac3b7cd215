// Stand-in for the Kingdee Cosmic platform: a database route; every route leads to the one store here.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
