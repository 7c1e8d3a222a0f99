/*
 * Pulls threat feed updates from the threat server and applies them to the local MapDB store and
 * category tables, one ThreatFeedType after another. startPoll builds an instance and runs poll
 * synchronously. poll loads the ThreatFeeds rows and asks for metadata per feed type. While the
 * status is "0" it downloads and joins the part files, hands them to ThreatFeedsProcessor, records
 * the new version and asks again. A fair lock plus a volatile flag keeps polls from overlapping,
 * and the instance fields meta, urlFeedRow and dataObject carry state between the private methods.
 */
package com.me.dsp.casb.op.component.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.constants.threat.ThreatConstants;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.manageengine.dsp.casb.constants.threat.ThreatFileType;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.me.dsp.casb.op.component.threat.data.db.ThreatCategories;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatStore;
import com.me.dsp.casb.op.component.threat.properties.ThreatProperties;
import com.me.dsp.casb.op.component.threat.utils.ConnectionUtils;
import com.me.dsp.casb.op.component.threat.utils.HttpUtils;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ThreatFeedPoll {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Guards only the test-and-set of isPollRunning in poll.
     */
    private static final ReentrantLock LOCK_OBJ = new ReentrantLock(true);
    private static volatile Boolean isPollRunning = Boolean.FALSE;

    public static boolean isPollRunning() {
        return isPollRunning;
    }

    /**
     * This check runs without the lock; poll checks again under the lock, so two threads that both
     * pass here still give one running poll.
     */
    private static boolean canStartPoll() {
        if (isPollRunning) {
            LOGGER.log(Level.WARNING, "ThreatFeedPoll : Already in Progress");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns null when a poll is already running. A returned instance has already finished poll,
     * which may have stopped early.
     */
    public static ThreatFeedPoll startPoll() {
        ThreatFeedPoll feedPoll = null;
        if (canStartPoll()) {
            feedPoll = new ThreatFeedPoll();
            feedPoll.poll();
        }
        return feedPoll;
    }

    /**
     * Part files and the merged file go here; the folder is emptied and deleted at the end of
     * every poll.
     */
    private File tempFolder = ThreatConstants.getThreatFeedsTempDirectory();
    private JSONObject meta;

    private Row urlFeedRow;

    private DataObject dataObject;

    /**
     * Loads all ThreatFeeds rows and picks the row whose FEED_TYPE is URL. That one row supplies
     * versions for every feed type in the poll loop. An empty table throws, which ends the poll
     * through its catch block.
     */
    private void init() throws Exception {
        dataObject = DBUtils.getPersistence().get("ThreatFeeds", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Criteria urlFeedCrit = new Criteria(Column.getColumn("ThreatFeeds", "FEED_TYPE"), ThreatFeedType.URL.name(), QueryConstants.EQUAL);
            urlFeedRow = dataObject.getRow("ThreatFeeds", urlFeedCrit);
        } else {
            throw new Exception("Database is empty");
        }
    }

    private void poll() {
        LOCK_OBJ.lock();
        try {
            if (isPollRunning) {
                LOGGER.log(Level.WARNING, "ThreatFeedPoll : Already in Progress");
                return;
            }
            // Set under the lock, so only one caller gets past this point.
            isPollRunning = Boolean.TRUE;
        } finally {
            LOCK_OBJ.unlock();
        }
        try {
            String token = ThreatUtils.getThreatAuthToken();
            // Returning here still runs the finally block. dataObject is null so nothing is
            // persisted, but the MapDB commit and temp cleanup still happen.
            if (token == null || token.trim().isEmpty()) {
                LOGGER.log(Level.WARNING, "ThreatFeedPoll : Empty Access Token");
                return;
            }
            init();
            for (ThreatFeedType feedType : ThreatFeedType.values()) {
                meta = downloadMeta(feedType);
                do {
                    // "TA103" only adds a successful activity row, with no data change, and since
                    // it is not "0" it ends the loop for this type. "0" applies an update, and any
                    // other code leaves the loop.
                    switch (meta.get("STATUS_CODE").toString()) {
                        case "TA103":
                            updateMeta(feedType.name(), true);
                            break;
                        case "0":
                            File updateFile = downloadUpdate(feedType);
                            LOGGER.log(Level.INFO, "ThreatFeeds update downloaded successfully: " + meta.optLong("Version"));
                            boolean isFullFile = ThreatFileType.FULL.name().equals(meta.get("FileType").toString());
                            // A full file is processed under its own Version, while an incremental
                            // file is applied against the full version currently held in
                            // urlFeedRow.
                            ThreatFeedsProcessor.processFile(updateFile, isFullFile ? meta.getLong("Version") : (Long) urlFeedRow.get("FEED_CURRENT_FULL_VERSION"));
                            LOGGER.log(Level.INFO, "ThreatFeeds update processed successfully: " + meta.optLong("Version"));
                            // Read before updateMeta overwrites it. Example: with current full
                            // version 5 and a new full file 6, data is processed as 6, the row
                            // moves to 6, and updateSet then clears version 5.
                            long oldFullVersion = (Long)urlFeedRow.get("FEED_CURRENT_FULL_VERSION");
                            updateMeta(feedType);
                            if(isFullFile) {
                                updateSet(feedType, oldFullVersion);
                            }
                            // Asks again with the advanced FEED_VERSION, so several queued updates
                            // are applied in one poll while the server keeps answering "0".
                            meta = downloadMeta(feedType);
                            break;
                        default:
                            break;
                    }
                } while ("0".equals(meta.get("STATUS_CODE").toString()));
            }
        } catch (Exception ex) {
            try {
                // Records a failure activity row. If meta is still null, for example when init or
                // the first downloadMeta failed, this throws NullPointerException, which the inner
                // catch logs.
                updateMeta(meta.optString("FeedType"), false);
            } catch (Exception ex2) {
                LOGGER.log(Level.SEVERE, "Exception: ", ex2);
            }
            LOGGER.log(Level.SEVERE, "Exception: ", ex);
        } finally {
            // Persists rows added or changed in dataObject even after a failure, so versions
            // reached before the error and failure activity rows are saved.
            if (dataObject != null) {
                try {
                    DBUtils.getPersistence().update(dataObject);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception: ", ex);
                }
            }
            MapDBThreatStore.getThreatStore().commitMapDBStore();
            isPollRunning = Boolean.FALSE;
            File[] tempFiles = tempFolder.listFiles();
            if (tempFiles != null) {
                for (File tempFile : tempFiles) {
                    tempFile.delete();
                }
            }
            // Deleting a directory only succeeds once it is empty, which is why the files are
            // removed first.
            tempFolder.delete();
        }
    }

    /**
     * Adds an activity row with the current time, the URL feed's ID, its current FEED_VERSION and
     * the given status. The row only joins dataObject and is written in poll's finally block.
     */
    private void updateMeta(String feedType, boolean activityStatus) throws Exception {
        Row activityRow = new Row("ThreatActivities");
        activityRow.set("ACTIVITY_TIME", System.currentTimeMillis());
        activityRow.set("ACTIVITY_FEED_ID", urlFeedRow.get("FEED_ID"));
        activityRow.set("ACTIVITY_VERSION", urlFeedRow.get("FEED_VERSION"));
        activityRow.set("ACTIVITY_STATUS", activityStatus);
        dataObject.addRow(activityRow);
    }

    /**
     * Moves FEED_VERSION, and also FEED_CURRENT_FULL_VERSION for a FULL file, to the Version in
     * meta, then logs a success activity row with the new version.
     */
    private void updateMeta(ThreatFeedType threatFeedType) throws Exception {
        boolean isFullFile = ThreatFileType.FULL.name().equals(meta.get("FileType").toString());
        urlFeedRow.set("FEED_VERSION", meta.getLong("Version"));
        if (isFullFile) {
            urlFeedRow.set("FEED_CURRENT_FULL_VERSION", meta.getLong("Version"));
        }
        dataObject.updateRow(urlFeedRow);
        Row activityRow = new Row("ThreatActivities");
        activityRow.set("ACTIVITY_TIME", System.currentTimeMillis());
        activityRow.set("ACTIVITY_FEED_ID", urlFeedRow.get("FEED_ID"));
        activityRow.set("ACTIVITY_VERSION", urlFeedRow.get("FEED_VERSION"));
        activityRow.set("ACTIVITY_STATUS", true);
        dataObject.addRow(activityRow);
    }

    /**
     * Sends the stored FEED_VERSION and the feed type. A non-success result throws. The reply
     * carries STATUS_CODE, and for updates also FileType, Version, FileName and PartsCount, which
     * the other methods read from meta.
     */
    private JSONObject downloadMeta(ThreatFeedType feedType) throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("Version", urlFeedRow.get("FEED_VERSION"));
        parameters.put("FeedType", feedType.name());
        HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatProperties.getThreatHost() + ThreatProperties.getThreatURI(), HttpUtils.POST);
        client.addParam("PARAMETERS", parameters.toString());
        HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(client);
        if (!httpResult.isSuccess()) {
            throw new Exception("Feeds Server connection failed with status: " + httpResult.getStatus());
        }
        return new JSONObject(httpResult.getContent());
    }

    /**
     * Fetches parts 0 to PartsCount-1, saving each as FileName_i in tempFolder. Any failed part
     * throws before merging, and a PartsCount of 0 yields an empty merged file.
     */
    private File downloadUpdate(ThreatFeedType feedType) throws Exception {
        String fileName = meta.get("FileName").toString();
        int partsCount = meta.getInt("PartsCount");
        LOGGER.log(Level.INFO, "ThreatFeedPoll : Part Files count - {0}", partsCount);
        for (int i = 0; i < partsCount; i++) {
            LOGGER.log(Level.INFO, "ThreatFeedPoll : Downloading Part Files - {0}", (i + 1));
            JSONObject parameters = new JSONObject();
            parameters.put("Version", meta.getLong("Version"));
            parameters.put("FeedType", feedType.name());
            parameters.put("PartNumber", i);
            HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatProperties.getThreatHost() + ThreatProperties.getThreatURI(), HttpUtils.POST);
            client.addParam("PARAMETERS", parameters.toString());
            HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(client.fileResponse(tempFolder, fileName + "_" + i));
            if (!httpResult.isSuccess()) {
                throw new Exception("Feeds Server connection failed with status: " + httpResult.getStatus());
            }
        }
        LOGGER.log(Level.INFO, "ThreatFeedPoll : Merging Part Files");
        return joinParts(fileName, partsCount);
    }

    /**
     * Concatenates the parts in index order, so with PartsCount 3 the output is _0 then _1 then
     * _2.
     */
    private File joinParts(final String fileName, final int partsCount) throws IOException {
        File updateFile = new File(tempFolder, fileName);
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(updateFile))) {
            for (int i = 0; i < partsCount; i++) {
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(tempFolder, fileName + "_" + i)))) {
                    IOUtils.copy(bufferedInputStream, bufferedOutputStream);
                }
            }
        }
        return updateFile;
    }

    /**
     * Points the MapDB content and category tables at the new full version, then clears entries of
     * the old one. poll calls it only for full files.
     */
    private void updateSet(ThreatFeedType threatFeedType,Long oldFullVersion) throws Exception {
        MapDBThreatContent.setCurrentVersion(threatFeedType, (Long) urlFeedRow.get("FEED_CURRENT_FULL_VERSION"));
        MapDBThreatContent.clear(oldFullVersion);
        ThreatCategories.setCurrentVersion(threatFeedType, (Long) urlFeedRow.get("FEED_CURRENT_FULL_VERSION"));
        ThreatCategories.clear(threatFeedType, oldFullVersion);
    }

}
