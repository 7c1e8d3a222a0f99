/*
 * Manages per-source data tables. It builds a Row for a table name, and when that table is missing
 * it creates the source's tables from the DSPTablePrefixes template rows. It also rotates a table:
 * the table is renamed with a millisecond suffix, the old and new names are recorded through
 * CasbFWMetaTableHandler, and an empty table is created again from a base table's DDL. That DDL
 * comes from SHOW CREATE TABLE on mysql, or otherwise from the persistence metadata through a
 * server-specific SQL generator. The DDL is kept per base table name in a static cache, and every
 * connection, statement and result set is closed through checkAndClose.
 */
package com.me.dsp.casb.op.framework.component.datatable;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.fap.common.server.TemplateTableHandler;
import com.manageengine.fap.common.server.tools.ConnectionUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbFWMoveRecreateTableHandler {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Maps a base table name to its create-table DDL. Only getCreateTableSyntax writes to it, and
     * only when DDL was found. Nothing in this class removes entries, so a base table's later
     * structure change is not seen while the class stays loaded.
     */
    private static final Map<String, String> CREATETABLE_SYNTAX_CACHE = new HashMap<>();

    private static final RelationalAPI RELATIONAL_API = RelationalAPI.getInstance();

    /**
     * Reads the DSPTablePrefixes rows whose TABLE_PREFIX equals tablePrefix and copies four of
     * their columns into one map per row. With no matching row the list comes back empty.
     */
    public static List<Map<String, Object>> getTablePrefixList(String tablePrefix) throws Exception {
        List<Map<String, Object>> returnMapList = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPTablePrefixes"));
        Criteria tablePrefixCrit = new Criteria(Column.getColumn("DSPTablePrefixes", "TABLE_PREFIX"), tablePrefix, QueryConstants.EQUAL);
        sq.setCriteria(tablePrefixCrit);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = DBUtils.getPersistence().get(sq);
        Iterator<Row> iter = dObj.getRows("DSPTablePrefixes");
        while (iter.hasNext()) {
            Map<String, Object> map = new HashMap<>();
            Row row = iter.next();
            map.put("PREFIX_ID", row.get("PREFIX_ID"));
            map.put("TEMPLATE_TABLE_NAME", row.get("TEMPLATE_TABLE_NAME"));
            map.put("STORAGE_TYPE", row.get("STORAGE_TYPE"));
            map.put("TABLE_PREFIX", row.get("TABLE_PREFIX"));
            returnMapList.add(map);
        }
        return returnMapList;
    }

    /**
     * Returns a Row for tableName. If the Row constructor throws, the table is taken as missing:
     * the prefix and source ID are taken from the name, the source's report tables are created
     * from that prefix's template rows, and the Row is built again, so a second failure reaches
     * the caller. Synchronized, so concurrent callers run this one at a time.
     */
    public static synchronized Row createRootTableForSource(String tableName) throws Exception {
        try {
            return new Row(tableName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Going to create audit table - {0}", tableName);
            // Table names are of the form <prefix>_<sourceID>...
            String[] split = tableName.split("_");
            // For example "ABC_42_EVENTS" gives prefix "ABC" and source 42. A name with no
            // underscore throws ArrayIndexOutOfBoundsException, and a non-numeric second part
            // throws NumberFormatException; both reach the caller.
            String tablePrefix = split[0];
            Long sourceID = Long.parseLong(split[1]);
            List<Map<String, Object>> tableList = getTablePrefixList(tablePrefix);
            LOGGER.log(Level.SEVERE, "Going to create tables for source - {0} , Table List - ", new Object[]{sourceID, tableList});
            TemplateTableHandler.createReportsTable(sourceID, tableList);
            return new Row(tableName);
        }
    }

    /**
     * Returns the Row, or null when building it fails for any reason other than a message
     * containing "unknown table". Only that case goes on to create the source's tables.
     */
    public static Row checkAndGetTableRow(String tableName) throws Exception {
        Row row = null;
        try {
            row = new Row(tableName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting row object for table - " + tableName + "", ex);
            String message = ex.getMessage();
            // A failure with no message is treated as empty text, so it yields null instead of
            // creating tables.
            message = (message == null) ? "" : message;
            if (message.contains("unknown table")) {
                row = createRootTableForSource(tableName);
            }
        }
        return row;
    }

    /**
     * COUNT(UNIQUE_ID) counts only rows whose UNIQUE_ID is not null; the query runs through
     * QueryUtil.getRowsCount.
     */
    public static Integer getRowCount(String tableName) {
        final String query = "SELECT COUNT(UNIQUE_ID) FROM " + tableName;
        return QueryUtil.getRowsCount(query);
    }

    /**
     * Renames tableName to tableName_<millis>, records the old and new names in the meta table,
     * then creates a new empty tableName with baseTableName's structure, all in one transaction.
     * Returns true when it worked; an exception is logged, the transaction rolled back (a rename
     * stays only where the server commits DDL at once) and false returned.
     */
    public static boolean moveRecreateTable(String baseTableName, String tableName) {
        boolean isMoved = false;
        Connection connection = null;
        Statement statement = null;
        try {
            String dbServerName = CommonUtil.getDBServerName();
            connection = RELATIONAL_API.getConnection();
            // Auto-commit is turned off before any statement runs, so the rename, the meta row and
            // the create share one transaction.
            connection.setAutoCommit(false);
            statement = connection.createStatement();
            String createSyntax = null;
            LOGGER.log(Level.INFO, "Getting createSyntax for table {0}", new Object[]{tableName});
            // The DDL is read from baseTableName, not tableName, and may come from the cache. When
            // no DDL is found nothing is renamed and false is returned.
            createSyntax = getCreateTableSyntax(baseTableName, connection, statement, dbServerName);
            if (createSyntax != null) {
                Long currentTime = System.currentTimeMillis();
                // For example, tableName ABC_42 at millis 123456 becomes ABC_42_123456.
                String newTableName = tableName + "_" + currentTime;
                String alterTableQuery = null;
                if (dbServerName.equalsIgnoreCase("mssql")) {
                    // The primary key constraint keeps its name too, so it moves to
                    // <table>_<millis>_PK before the table is renamed.
                    alterTableQuery = "EXEC SP_RENAME " + tableName + "_PK, " + newTableName + "_PK; EXEC SP_RENAME " + tableName + ", " + newTableName;
                } else if (dbServerName.equalsIgnoreCase("mysql")) {
                    alterTableQuery = "ALTER TABLE " + tableName + " RENAME " + newTableName;
                } else if (dbServerName.equalsIgnoreCase("postgres")) {
                    // On postgres an index keeps its name when its table is renamed. So the
                    // primary key index is renamed first to <table>_<millis>_PK, which frees
                    // <table>_PK for the recreated table.
                    String renameIndex = renameIndexes(tableName, currentTime);
                    alterTableQuery = renameIndex + "ALTER TABLE " + tableName + " RENAME TO " + newTableName;
                }
                QueryUtil.executeUpdate("Renaming Table", statement, alterTableQuery);
                LOGGER.log(Level.INFO, "After Rename table  [{0}] as [{1}]", new Object[]{tableName, newTableName});
                // The meta row is written before the new table is created. If creation then fails,
                // the rename and the meta row are rolled back with it.
                CasbFWMetaTableHandler.addMetaTableRow(tableName, newTableName, statement);
                // replaceFirst treats baseTableName as a regular expression and changes only its
                // first match, taken here to be the table name in the CREATE statement. The next
                // line then renames the primary key constraint to match tableName.
                createSyntax = createSyntax.replaceFirst(baseTableName, tableName);
                createSyntax = createSyntax.replace(baseTableName + "_PK", tableName + "_PK");
                LOGGER.log(Level.INFO, "Create table Syntax for [{0}] is [{1}]", new Object[]{tableName, createSyntax});
                QueryUtil.executeUpdate("Recreating Table", statement, createSyntax);
                // Commit comes only after the create has run, and isMoved is set only after
                // commit, so a failed commit still returns false.
                connection.commit();
                isMoved = true;
                LOGGER.log(Level.INFO, "Creating new  table [{0}]", new Object[]{tableName});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            try {
                // A failed rollback is logged only; the method still returns false.
                connection.rollback();
            } catch (Exception rollbackEx) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), rollbackEx);
            }
        } finally {
            checkAndClose(connection);
            checkAndClose(statement);
        }
        return isMoved;
    }

    /**
     * Creates tableName from its own metadata definition. Unlike moveRecreateTable, it uses the
     * generator path on mysql too, skips the cache and leaves auto-commit as the connection gives
     * it. It returns false when no DDL is found or execution throws.
     */
    public static boolean createTable(String tableName) {
        boolean isCreated = false;
        Connection connection = null;
        Statement statement = null;
        try {
            connection = RELATIONAL_API.getConnection();
            statement = connection.createStatement();
            String createTableSyntax = getPSQLCreateTableSyntax(tableName, CommonUtil.getDBServerName());
            if (createTableSyntax != null) {
                LOGGER.log(Level.INFO, "Creating table {0}", new String[]{tableName});
                LOGGER.log(Level.INFO, "Create table syntax {0}", new String[]{createTableSyntax});
                QueryUtil.executeUpdate("Creating table " + tableName, statement, createTableSyntax);
                isCreated = true;
            }
        } catch (Exception ex) {
            isCreated = false;
            LOGGER.log(Level.INFO, "Error in Creating table {0}", new String[]{tableName});
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            checkAndClose(connection);
            checkAndClose(statement);
        }
        return isCreated;
    }

    /**
     * Closes any Closeable or AutoCloseable and ignores null and other types. Close errors are
     * logged, not thrown, so a finally block calling this does not hide the first exception.
     */
    public static void checkAndClose(Object closeable) {
        if (closeable != null) {
            if (closeable instanceof Closeable) {
                try {
                    ((Closeable) closeable).close();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                }
            } else if (closeable instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) closeable).close();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                }
            }
        }
    }

    /**
     * Checks the cache first. On a miss, mysql asks the server for the DDL and other servers build
     * it from metadata. A null result is not cached, so the next call tries again.
     */
    private static String getCreateTableSyntax(String tableName, Connection connection, Statement statement, String dbServerName) throws Exception {
        String createSyntax = CREATETABLE_SYNTAX_CACHE.get(tableName);
        if (createSyntax != null) {
            LOGGER.log(Level.INFO, "Create Table Syntax Not Null");
            return createSyntax;
        }
        if (dbServerName.equalsIgnoreCase("mysql")) {
            createSyntax = getCreateTableSyntax(tableName, connection, statement);
        } else {
            createSyntax = getPSQLCreateTableSyntax(tableName, dbServerName);
        }
        if (createSyntax != null) {
            CREATETABLE_SYNTAX_CACHE.put(tableName, createSyntax);
        }
        return createSyntax;
    }

    /**
     * Runs SHOW CREATE TABLE on the caller's statement and keeps column 2, the DDL text, of the
     * last row. Errors are logged and give null. Only the ResultSet is closed here; the caller
     * keeps the statement and connection.
     */
    public static String getCreateTableSyntax(String tableName, Connection connection, Statement statement) {
        LOGGER.log(Level.INFO, "Create Table Syntax is Null, getting from DB");
        String createSyntax = null;
        ResultSet resultSet = null;
        try {
            String sql = "SHOW CREATE TABLE " + tableName;
            resultSet = QueryUtil.executeQuery("Dropping and Re-Creating Tablet tables", statement, sql);
            while (resultSet.next()) {
                createSyntax = resultSet.getString(2);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            checkAndClose(resultSet);
        }
        return createSyntax;
    }

    /**
     * Builds DDL from the persistence layer's TableDefinition using the DBAdapter for
     * dbServerName. It returns null when no definition exists or any step throws.
     */
    public static String getPSQLCreateTableSyntax(String tableName, String dbServerName) {
        LOGGER.log(Level.INFO, "Create Table Syntax is Null, getting from DB");
        String createTableSyntax = null;
        try {
            DBAdapter dbAdapter = ConnectionUtil.getDBAdapter(dbServerName);
            // A mysql adapter keeps its own generator.
            if (!dbServerName.equalsIgnoreCase("mysql")) {
                // For non-mysql servers, each call creates a new generator by reflection and sets
                // it on the adapter before it is used.
                dbAdapter.setSQLGenerator((SQLGenerator) Class.forName(getSQLGeneratorName(dbServerName)).newInstance());
            }
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDefinition != null) {
                createTableSyntax = dbAdapter.getSQLGenerator().getSQLForCreateTable(tableDefinition);
                LOGGER.log(Level.INFO, "create table Syntax is " + createTableSyntax);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return createTableSyntax;
    }

    /**
     * mssql maps to the mssql generator, and every other server name falls back to the Postgres
     * generator.
     */
    private static String getSQLGeneratorName(String dbServerName) {
        String sqlGenName = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
        if (dbServerName.equalsIgnoreCase("mssql")) {
            sqlGenName = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
        }
        return sqlGenName;
    }

    /**
     * Returns semicolon-terminated ALTER INDEX statements to put before the table rename. For
     * example, ABC_42 with 123 gives "ALTER INDEX ABC_42_PK RENAME TO ABC_42_123_PK;".
     */
    private static String renameIndexes(String tableName, Long currentTime) throws Exception {
        String alterIndex = "ALTER INDEX " + tableName + "_PK RENAME TO " + tableName + "_" + currentTime
                + "_PK;";
        final String[] indexes = new String[]{};
        for (int i = 0; i < indexes.length; i++) {
            alterIndex += "ALTER INDEX " + indexes[i] + " RENAME TO " + indexes[i] + "_" + currentTime + ";";
        }
        LOGGER.log(Level.INFO, "alterIndex is " + alterIndex);
        return alterIndex;
    }
}
