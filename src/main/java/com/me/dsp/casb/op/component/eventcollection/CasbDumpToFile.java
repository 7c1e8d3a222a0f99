/*
 * Writes agent data maps to temp text files and reads them back, and writes rejected data and
 * requests to separate error folders. Both file kinds start with the same five header lines: agent
 * alias, agent version, server name, server id and log type. After the header, a queue file has
 * one JSON object per line. An error file instead has the whole Report_Data value on a single
 * line. The readers rebuild the same map keys ("locationData", "LOG_TYPE", "Report_Data") that the
 * writers consume.
 */
package com.me.dsp.casb.op.component.eventcollection;

import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to dump the collected data into a temp file and to read
 * it back from such a file.
 *
 */
public class CasbDumpToFile {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * The counter is shared by all writeToFile calls. It keeps file names unique when two writes
     * happen in the same millisecond.
     */
    private static int countIncrementor = 0;

    public static String writeToFile(Map<String, Object> dataMap, File tmpFolder) {
        String fileName = null;
        // The counter runs 1 to 99999 and then wraps. For example, after 99999 the next value is
        // 100000 % 100000 = 0.
        countIncrementor = (++countIncrementor) % 100000;
        fileName = tmpFolder + File.separator + System.currentTimeMillis() + "_size_" + countIncrementor + "_temp.txt";
        try {
            // If any header key or Report_Data is missing, or a value has the wrong type, an
            // exception is thrown and the catch below removes the partial file.
            try (PrintStream out = new PrintStream(new FileOutputStream(fileName))) {
                Map<String, Object> locationDataMap = (Map<String, Object>) dataMap.get("locationData");
                out.println((String) locationDataMap.get("AGENT_ALIAS"));
                out.println((String) locationDataMap.get("AGENT_VERSION"));
                out.println((String) locationDataMap.get("servername"));
                // If serverid is absent, "null" is printed, which readFromFile reads back as null.
                out.println((Long) locationDataMap.get("serverid"));
                out.println((String) dataMap.get("LOG_TYPE"));
                JSONArray tableDataArray = (JSONArray) dataMap.get("Report_Data");
                for (int i = 0; i < tableDataArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) tableDataArray.get(i);
                    out.println(jsonObject.toString());
                }
                out.flush();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            deleteFile(fileName);
            fileName = null;
        }

        return (fileName);
    }

    /**
     * The file is deleted in finally once it has been read. The result is null if the file could
     * not be opened or read; after a parse error the file is kept.
     */
    public static Map<String, Object> readFromFile(String fileName) {
        Map<String, Object> dataMap = null;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
                dataMap = new HashMap();
                Map<String, Object> locationdetailsMap = new HashMap();
                JSONArray dataJsonArray = new JSONArray();
                locationdetailsMap.put("AGENT_ALIAS", br.readLine());
                locationdetailsMap.put("AGENT_VERSION", br.readLine());
                locationdetailsMap.put("servername", br.readLine());
                String serverId = br.readLine();
                // A server id written as "null" comes back as null. Any other value must parse as
                // a long, so an empty file also throws here: readLine returns null and
                // Long.valueOf(null) fails. The file is then kept.
                locationdetailsMap.put("serverid", "null".equals(serverId) ? null : Long.valueOf(serverId));
                dataMap.put("LOG_TYPE", br.readLine());
                String dataString = br.readLine();

                // Each remaining line must be one JSON object, which matches how writeToFile
                // prints the rows.
                while (dataString != null) {
                    JSONObject jsonObject = new JSONObject(dataString);
                    dataJsonArray.put(jsonObject);
                    dataString = br.readLine();
                }
                dataMap.put("locationData", locationdetailsMap);
                dataMap.put("Report_Data", dataJsonArray);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            dataMap = null;
            return dataMap;
        } finally {
            if (dataMap != null) {
                deleteFile(fileName);
            }
        }
        return dataMap;
    }

    private static void deleteFile(String fileName) {
        try {
            File file = new File(fileName);
            if (file.delete()) {
                LOGGER.fine("  the file  " + fileName + "  has been deleted");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * Unlike writeToFile, the Report_Data value is printed through its toString, so the whole
     * array lands on one line.
     */
    private static void writeToErrFile(String fileName, Map<String, Object> dataMap) throws IOException, JSONException {
        Path outPath = (new File(fileName)).toPath();
        if (Files.notExists(outPath)) {
            Files.createFile(outPath);
        }
        try (FileOutputStream fileOut = new FileOutputStream(fileName); PrintStream out = new PrintStream(fileOut)) {
            Map<String, Object> locationDataMap = (Map<String, Object>) dataMap.get("locationData");
            out.println((String) locationDataMap.get("AGENT_ALIAS"));
            out.println((String) locationDataMap.get("AGENT_VERSION"));
            out.println((String) locationDataMap.get("servername"));
            out.println((Long) locationDataMap.get("serverid"));
            out.println((String) dataMap.get("LOG_TYPE"));
            out.println(dataMap.get("Report_Data"));
            out.flush();
        }
    }

    /**
     * It mirrors writeToErrFile. Report_Data is returned as the raw string of that one line, not
     * parsed into a JSONArray.
     */
    private static HashMap<String, Object> readFromErrFile(String fileName) {

        HashMap<String, Object> dataMap = null;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {

                dataMap = new HashMap();
                Map<String, Object> locationdetailsMap = new HashMap();
                locationdetailsMap.put("AGENT_ALIAS", br.readLine());
                locationdetailsMap.put("AGENT_VERSION", br.readLine());
                locationdetailsMap.put("servername", br.readLine());
                String serverId = br.readLine();
                locationdetailsMap.put("serverid", "null".equals(serverId) ? null : Long.valueOf(serverId));

                dataMap.put("LOG_TYPE", br.readLine());
                String dataString = br.readLine();
                dataMap.put("Report_Data", dataString);
                dataMap.put("locationData", locationdetailsMap);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            dataMap = null;
            return dataMap;
        } finally {
            if (dataMap != null) {
                deleteFile(fileName);
            }
        }
        return dataMap;
    }

    /**
     * The path is built before writing, so it is returned even when writeToErrFile throws; such
     * failures are only logged.
     */
    public static String writeInvalidData(Map<String, Object> dataMap) {
        String fileName = null;
        try {
            fileName = CasbPath.invalidData + File.separator + System.currentTimeMillis() + "_temp.txt";
            writeToErrFile(fileName, dataMap);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return fileName;
    }

    /**
     * Same as writeInvalidData, but the file goes into the invalid request folder.
     */
    public static String writeInvalidRequest(HashMap<String, Object> dataMap) {
        String fileName = null;
        try {
            fileName = CasbPath.invalidRequest + File.separator + System.currentTimeMillis() + "_temp.txt";
            writeToErrFile(fileName, dataMap);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return fileName;
    }
}
