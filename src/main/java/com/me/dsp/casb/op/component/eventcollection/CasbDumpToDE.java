/*
 * Takes processed temp files queued by the repository base class and loads each one into the data
 * engine repository for the table named by the file. A single instance is built lazily through a
 * holder class, and its constructor reloads the pending file list with readTempFileList. The run
 * loop handles one file per call to process, sleeping while the list is empty. The error_count in
 * the engine's reply decides whether a file is deleted or moved to the backup folder.
 */
package com.me.dsp.casb.op.component.eventcollection;

import com.manageengine.dataengine.controller.DE;
import com.manageengine.dataengine.controller.datarepository.CtlrDataRepository;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used to add the processed Casb data file into data engine
 *
 */
public class CasbDumpToDE extends DumpFileToRepository {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * The holder class is only loaded on the first call to getInstance, so the instance is created
     * lazily and only once.
     */
    private static final class InstanceHolder {

        public static final CasbDumpToDE INSTANCE = new CasbDumpToDE("Casb_DumpToDE", CasbPath.casbProcessed, CasbPath.casbErrDumpProcessedData);
    }

    public static final CasbDumpToDE getInstance() {
        return InstanceHolder.INSTANCE;
    }
    protected static int countIncrementor = 0;

    /**
     * Creates the instance for DataEngine
     *
     * @param name
     * @param tmp_Folder
     * @param backup_folder
     */
    protected CasbDumpToDE(String name, String tmp_Folder, String backup_folder) {
        super(name, tmp_Folder, backup_folder);
        readTempFileList();
    }

    /**
     * To run data engine in a separate thread.
     */
    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting {0} Thread", CasbDumpToDE.class.getSimpleName());

            // The loop checks shutDown before each pass. An exception thrown out of process or
            // sleep ends the loop, because the catch is outside it.
            while (!shutDown) {
                if (isTempFileListEmpty()) {
                    Thread.sleep(3000L);
                } else {
                    process();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * It is used to add the array list of processed file into the Data Repository of the Data Engine.
     */
    @Override
    protected void process() {
        try {
            if (isTempFileListEmpty()) {
                return;
            }
            // Each call removes one entry from the pending list. Index 0 holds the file name,
            // relative to tmpFolder.
            Object[] tempFileArray = pollTempFile();
            if (tempFileArray != null) {
                String tempFileName = (String) tempFileArray[0];
                String tableName = getTableNameFromFileName(tempFileName);
                String dirName = tmpFolder.getPath();
                // An unparsable name is only logged here, and processing goes on with a null table
                // name.
                if (tableName == null) {
                    logger.log(Level.INFO, "{0} : Invalid file name {1}", new Object[]{CasbDumpToDE.class.getSimpleName(), tempFileName});
                }
                tempFileName = dirName + File.separator + tempFileName;
                try {
                    CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
                    JSONObject jResp = DE.DR().nodeActions().addData(dataRepo, tempFileName);
                    // An error_count of 0 or 1 counts as success and the file is deleted; only 1
                    // is logged. For example, 3 bad lines send the file to the backup folder, as
                    // does a reply without error_count.
                    if (jResp.has("error_count")) {
                        if (jResp.getInt("error_count") <= 1) {
                            new File(tempFileName).delete();
                            if (jResp.getInt("error_count") == 1) {
                                logger.log(Level.WARNING, "{0} : Parsing exception while indexing file {1} , error line count : {2}", new Object[]{CasbDumpToDE.class.getSimpleName(), tempFileName, jResp.getInt("error_count")});
                            }
                        } else {
                            logger.log(Level.WARNING, "{0} : Parsing exception while indexing file {1} , error line count : {2}", new Object[]{CasbDumpToDE.class.getSimpleName(), tempFileName, jResp.getInt("error_count")});
                            movetoBackupFolder(tempFileName, tableName);
                        }
                    } else {
                        logger.log(Level.SEVERE, "{0} : No ERROR_COUNT parameter found while indexing file : {1}", new Object[]{CasbDumpToDE.class.getSimpleName(), tempFileName});
                        movetoBackupFolder(tempFileName, tableName);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                    movetoBackupFolder(tempFileName, tableName);
                }
                // This runs after every branch, whether the file was loaded, deleted or moved to
                // backup.
                deleteFile(tempFileName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

    }
}
