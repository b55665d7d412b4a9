// Stand-in of the host platform (not the platform): runs SQL on the one H2 database whose JDBC URL is the setting
// mds.db.url (default in memory). The tables are made from all metadata when the database is first used.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;

public class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:mds;DB_CLOSE_DELAY=-1";

    private static Connection connection;
    private static String connectedUrl;

    /** The connection to the database that mds.db.url names now; a new URL opens (and sets up) that database. */
    public static synchronized Connection connection() {
        String url = System.getProperty("mds.db.url", DEFAULT_URL);
        try {
            if (connection == null || !url.equals(connectedUrl)) {
                if (connection != null) {
                    connection.close();
                }
                connection = DriverManager.getConnection(url, "sa", "");
                connectedUrl = url;
                Schema.create(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + url + ": " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> columns = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : query(sql, params, columns)) {
            rows.add(new MemoryDataSet.MapRow(values));
        }
        return new MemoryDataSet(columns, rows);
    }

    public static int execute(DBRoute route, String sql) {
        return update(sql);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return update(sql, params);
    }

    /** Runs a query; each row maps its lower-cased column labels to values (timestamps as plain Dates). */
    public static List<Map<String, Object>> query(String sql, Object[] params, List<String> columns) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            if (columns != null) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the work in one transaction: all that it writes stays, or nothing when it fails. */
    public static synchronized void inTransaction(Runnable work) {
        Connection c = connection();
        try {
            c.setAutoCommit(false);
            try {
                work.run();
                c.commit();
            } catch (RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The next id of the one sequence that all records and rows take their ids from. */
    public static long genLongId() {
        return ((Number) query("select next value for seq_id", null, null).get(0).values().iterator().next()).longValue();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
            }
        }
        return ps;
    }
}
