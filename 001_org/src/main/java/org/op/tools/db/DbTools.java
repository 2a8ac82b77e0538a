package org.op.tools.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

import org.op.tools.logging.Logger;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

/**
 * This class offers easy access to database connections and housekeeping
 * things.
 * 
 */
public class DbTools {

    /**
     * The only DB semaphore we have around.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    /**
     * Try to get a semaphore. This should be used when e.g. starting a batch job
     * that wants to be shure it is the only database user.
     * After acquiring the semaphore, use {@link #semaRelease()} to release it.
     * 
     * @return <code>true</code> when the semaphore was acquired successfully
     */
    public static boolean semaAcquire() {
        // The semaphore has a single permit, so at most one caller holds it at a time. Pair every
        // true result with exactly one semaRelease.
        return SemaphoreTools.acquire(semaphore);
    }

    /**
     * Called when a thread is finished with it's database activity. see
     * {@link #semaAcquire()}.
     */
    public static void semaRelease() {
        // Adds a permit back whether or not this thread holds one. Each extra release lets one
        // more holder in at once.
        semaphore.release();
    }

    /**
     * Close a db connection.
     * 
     * @param connection the connection to close.
     */
    public static void close(Connection connection) {
        try {
            if (connection != null) {
                // Null is ignored and failures are swallowed, so this can run in finally blocks
                // without hiding the original exception.
                connection.close();
            }
        } catch (SQLException e) {
            // stifle
        }

    }

    /**
     * Close a result set. Is silently.
     * 
     * @param resultSet the result set to close.
     */
    public static void close(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            // stifle
        }
    }

    /**
     * Close a statement. Is silently.
     * 
     * @param statement the statement to close.
     */
    public static void close(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            // stifle
        }

    }

    /**
     * Commit. Errors are logged.
     * 
     * @param c the connection to commit for.
     */
    public static void commit(Connection c) {
        try {
            if (c != null) {
                // Failures are only logged, so the caller cannot tell a failed commit from a
                // successful one.
                c.commit();
            }
        } catch (SQLException e) {
            Logger.getLogger().log(e);
        }
    }
    
    /**
     * The path of the database file.
     */
    private static String dbFilePath = null;

    
    /**
     * Test if the database file exists.
     * 
     * @return <code>true</code> when there is a db file.
     */
    public static boolean dbFileExists() {
        // setDbFilePath must be called first; a null path makes the File constructor throw
        // NullPointerException.
        return new File(dbFilePath).exists();
    }

    /**
     * Delete the database file if there is one and remove the buffered
     * connection instance.
     */
    public static void deleteDbFile() {
        File f = new File(dbFilePath);
        if (f.exists()) {
            // The result of delete is ignored. Clearing the cached connection makes the next
            // getConnection open a new one on the same path.
            f.delete();
        }
        connection = null;
        
    }

    /**
     * The connection we get. Allways the same.
     */
    private static Connection connection = null;

    /**
     * Try to create a connection to the default DB. This method returns always
     * the same connection.
     * 
     * @return the shared connection or <code>null</code> on errors.
     */
    public static synchronized Connection getConnection() {
        try {
            // Loads the SQLite JDBC driver so that DriverManager can resolve the jdbc:sqlite: URL.
            // This runs on every call.
            Class.forName("org.sqlite.JDBC");

            // Opened once and shared by all callers. The method is synchronized so that two
            // concurrent first calls cannot open two connections.
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
            }
            return connection;
        } catch (Exception e) {
            // wait a little before the caller may try again
            ThreadTools.sleep(500);
        }
        // Reached only after a failure and the 500 ms pause. Callers that dereference the result
        // directly, as vacuum does, get an exception instead.
        return null;
    }

    /**
     * Rollback. Is silently.
     * 
     * @param c the connection to roll back.
     */
    public static void rollback(Connection c) {
        try {
            if (c != null) {
                c.rollback();
            }
        } catch (SQLException e) {
            // stifle
        }
    }

    /**
     * Set autocommit. Is silently.
     * 
     * @param c the connection to set autocommit for.
     */
    public static void setAutoCommit(Connection c, boolean b) {
        try {
            if (c != null) {
                c.setAutoCommit(b);
            }
        } catch (SQLException e) {
            // stifle
        }
    }

    /**
     * Set the db file path to be used.
     * 
     * @param dbFilePath the path to the database file
     */
    public static void setDbFilePath(String dbFilePath) {
        // Affects only connections opened later. A cached connection stays bound to the old path
        // until deleteDbFile clears it.
        DbTools.dbFilePath = dbFilePath;
    }

    /**
     * Sqlite vacuum.
     */
    public static void vacuum() {
        Statement statement = null;
        try {
            statement = getConnection().createStatement();
            // SQLite refuses VACUUM inside an open transaction. With autocommit off and work
            // pending, this fails and is only logged.
            statement.execute("VACUUM;");
        } catch (Exception e) {
            Logger.getLogger().log(e);
        } finally {
            close(statement);
        }
    }

}
