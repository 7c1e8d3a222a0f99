package com.me.dsp.casb.op.component.eventcollection;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.manageengine.dsp.framework.utils.MssqlUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.fap.common.server.util.DataTableUtil;
import com.me.dsp.casb.op.framework.component.datatable.CasbFWMoveRecreateTableHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to insert the processed file into a database table.
 *
 */
public class CasbDumpToDB extends DumpFileToRepository {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * The holder idiom creates the instance on the first getInstance() call; JVM class
     * initialization makes this thread-safe.
     */
    private static final class InstanceHolder {

        public static final CasbDumpToDB INSTANCE = new CasbDumpToDB("Casb_DumpToDB", CasbPath.casbProcessed, CasbPath.casbErrDumpProcessedData);
    }

    public static final CasbDumpToDB getInstance() {
        return InstanceHolder.INSTANCE;
    }
    /**
     * The default limit is 500000 rows, replaced by MAX_TABLE_ROW_COUNT from DspSystemParams when
     * that row exists.
     */
    private Long maxTableRowCount = 500000L;
    protected HashMap<String, Integer> tableRowCountMap;
    protected Properties tableColumnsList;
    protected HashMap<String, Integer> serverProcessedFiles;

    /**
     * Creates an instance to insert the processed file into a database table.
     *
     * @param name
     * @param tmp_Folder
     * @param backup_folder
     */
    protected CasbDumpToDB(String name, final String tmp_Folder, final String backup_folder) {
        super(name, tmp_Folder, backup_folder);

        this.tableRowCountMap = new HashMap<>();
        this.tableColumnsList = new Properties();
        this.serverProcessedFiles = new HashMap<>();
        try {
            DataObject dObj = DBUtils.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "MAX_TABLE_ROW_COUNT", QueryConstants.EQUAL));
            if (!dObj.isEmpty()) {
                // PARAM_VALUE must parse as a Long; otherwise the error is logged and the default
                // is kept.
                this.maxTableRowCount = Long.valueOf(dObj.getFirstRow("DspSystemParams").get("PARAM_VALUE").toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initialising max table row count from dspsystemparams", e);
        }
        readTempFileList();
    }

    /**
     * Run method is used to insert the processed file into a database table in a separate thread.
     */
    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting {0} Thread", this.getName());
            // When idle the thread checks every 3 seconds. process() catches its own errors, so
            // only an exception thrown here, such as an interrupt during sleep, ends the thread.
            while (!shutDown) {
                if (isTempFileListEmpty()) {
                    Thread.sleep(3000L);
                } else {
                    process();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    /**
     * It is used to insert the array list of processed file into a database table.
     */
    @Override
    protected void process() {
        try {
            if (isTempFileListEmpty()) {
                return;
            }
            Object[] tempFileArray = pollTempFile();
            if (tempFileArray != null) {
                String tempFileName = (String) tempFileArray[0];
                Integer size = (Integer) tempFileArray[1];
                String tableName = getTableNameFromFileName(tempFileName);
                String dirName = tmpFolder.getPath();
                if (tableName == null) {
                    logger.log(Level.INFO, "{0} : Invalid file name {1}", new Object[]{getName(), tempFileName});
                    movetoBackupFolder(dirName + File.separator + tempFileName, tableName);
                    return;
                }
                // The limit is checked before inserting, so the file that crosses it lands in the
                // old table. Example: limit 500000, count 499990, a 20-row file gives 500010, and
                // the next file triggers the move. After the move the count restarts at 0.
                if ((tableRowCountMap.get(tableName) != null) && (tableRowCountMap.get(tableName) > maxTableRowCount) && DataTableUtil.isMetaTableRequired(tableName)) {
                    logger.log(Level.INFO, "{0} :: Moving table {1} :: Size: {2}", new Object[]{getName(), tableName, tableRowCountMap.get(tableName)});
                    if (CasbFWMoveRecreateTableHandler.moveRecreateTable("DspWgAuditData", tableName)) {
                        setTableRowCount(tableName, 0);
                    }
                }
                String tempFilePath = dirName + File.separator + tempFileName;
                if (dumpToDatabase(tableName, tempFilePath) == null) {
                    return;
                }
                triggerCallback(tempFileName);
                Integer count = 0;
                if (tableRowCountMap.get(tableName) != null) {
                    count = tableRowCountMap.get(tableName);
                } else {
                    // The first file seen for a table takes its count from the database after that
                    // file's insert, so its size is not added again.
                    count = CasbFWMoveRecreateTableHandler.getRowCount(tableName);
                    logger.log(Level.INFO, "{0} : Row Count For Table {1} = {2}", new Object[]{getName(), tableName, count});
                }
                // The first file sets the counter to 0. The next 30 files raise it to 30, and the
                // file after that re-reads the count and resets the counter. Between re-reads the
                // count stays at the last value known.
                if (size == -1) {
                    // Unknown size: re-read the real row count every 30 files
                    Integer fileCount = serverProcessedFiles.get(tableName);
                    if (fileCount != null) {
                        if (fileCount < 30) {
                            serverProcessedFiles.put(tableName, fileCount + 1);
                        } else {
                            serverProcessedFiles.put(tableName, 0);
                            count = CasbFWMoveRecreateTableHandler.getRowCount(tableName);
                        }
                    } else {
                        serverProcessedFiles.put(tableName, 0);
                    }

                } else if (tableRowCountMap.get(tableName) != null) {
                    count = count + size;
                }
                // The stored count is what the limit check uses for the next file of this table.
                tableRowCountMap.put(tableName, count);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

    }

    /**
     * It is used to get the row count for a given table name.
     *
     * @param tableName
     * @return the count of the table
     */
    public int getTableRowCount(String tableName) {
        // Unboxing throws NullPointerException for a table that has no stored count yet.
        return (tableRowCountMap.get(tableName));
    }

    /**
     * It is used to set the row count for a given table name.
     *
     * @param tableName
     * @param newCount
     */
    public void setTableRowCount(String tableName, int newCount) {
        tableRowCountMap.put(tableName, newCount);
    }

    /**
     * It returns the list of column names in a given table
     *
     * @param tableName
     * @return the list of column names in a table
     */
    public String getTableColumnList(String tableName) {

        String columnOrder = null;
        // The column list is built once per table and then served from the Properties cache.
        // Example: columns A, B, C give "A,B,C". On failure it returns null and caches nothing.
        try {
            columnOrder = tableColumnsList.getProperty(tableName);
            if (columnOrder == null) {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                ArrayList columns = (ArrayList) tableDefinition.getColumnNames();
                for (int i = 0; i < columns.size(); i++) {
                    String columnName = (String) columns.get(i);
                    if (columnOrder == null) {
                        columnOrder = "";
                    } else {
                        columnOrder = columnOrder + ",";
                    }
                    columnOrder = columnOrder + columnName;
                }
                tableColumnsList.setProperty(tableName, columnOrder);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return columnOrder;
    }

    /**
     * It is used to copy the data to the database
     *
     * @param tableName
     * @param tmpFileName
     * @return size reported by the copy, null on failure, 0 otherwise
     */
    protected Integer dumpToDatabase(String tableName, String tmpFileName) {
        // It returns 0 for a null path and on the mssql branch, null on failure; only the copy
        // branch reports a size.
        Integer size = 0;
        if (tmpFileName == null) {
            return size;
        }
        File tmpFile = new File(tmpFileName);
        String filePath = null;
        try {
            String columnOrder = getTableColumnList(tableName);
            filePath = tmpFile.getCanonicalPath();
            // Backslashes become forward slashes so the same path form is passed to both the SQL
            // and the copy call.
            filePath = filePath.replace('\\', '/');
            if ((dbName != null) && (dbName.equalsIgnoreCase("mssql"))) {
                String sql = MssqlUtil.getInsertQuery(tableName, filePath);
                executeCommand(sql);
            } else {
                size = QueryUtil.copyDataToDB(tableName, columnOrder, filePath);
                logger.log(Level.INFO, "{0} : Inserted orginal file into DB : {1}", new Object[]{getName(), tmpFileName});
            }
            // The file is deleted only after a successful load; on an exception it goes to the
            // backup folder instead.
            deleteFile(tmpFileName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, getName() + " :: Exception while loading data to table " + tableName + " : filepath " + tmpFileName, ex);
            movetoBackupFolder(tmpFileName, tableName);
            size = null;
        }
        return size;
    }

}
