// Stands in for the ERP platform's database route; the stand-in has one in-memory store.
package kd.bos.db;

public class DBRoute {

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
