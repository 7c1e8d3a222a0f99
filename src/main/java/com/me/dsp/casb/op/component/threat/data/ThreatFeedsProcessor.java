/*
 * Loads one threat feed file for a given full version into the category and URL-hash stores. The
 * first line is a JSON array of column descriptors, each with a "_NAME". The CATEGORIES descriptor
 * also carries "_MAPPINGS", which maps category ids to names. Those mappings go to
 * ThreatCategories before any record is read. Each later tab-separated record then writes a
 * reputation and a filtered category-id list, keyed by its URL hash, into MapDBThreatContent under
 * the same version.
 */
package com.me.dsp.casb.op.component.threat.data;

import com.manageengine.dsp.casb.constants.threat.MapDBMapName;
import com.manageengine.dsp.casb.constants.threat.ThreatConstants;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.me.dsp.casb.op.component.threat.data.db.ThreatCategories;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatFeedsProcessor {
    public static void processFile(File file, Long fullVersion) throws Exception {

        // The reader stays open for the whole method, so the header and the records come from one
        // pass over the file in the intermediate charset.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatConstants.INTERMEDIATE_CHARSET))) {
            String headerLine = bufferedReader.readLine();
            JSONArray columnHeaders = new JSONArray(headerLine);
            int reputationIndex = -1;
            int categoriesIndex = -1;
            int urlhashIndex = -1;
            JSONObject categoryMappings = null;
            int numberOfColumns = columnHeaders.length();
            // If a column name appears twice, the later column's index wins, because each match
            // overwrites the index.
            for (int i = 0; i < numberOfColumns; i++) {
                JSONObject columnHeader = columnHeaders.getJSONObject(i);
                String columnName = columnHeader.get("_NAME").toString();
                switch (columnName) {
                case "URLHASH":
                    urlhashIndex = i;
                    break;
                case "REPUTATION":
                    reputationIndex = i;
                    break;
                case "CATEGORIES":
                    categoriesIndex = i;
                    categoryMappings = columnHeader.optJSONObject("_MAPPINGS");
                    break;
                default:
                    break;
                }
            }
            // All three columns are required. If one is missing, a bare Exception escapes before
            // anything is stored.
            if (urlhashIndex == -1 || reputationIndex == -1 || categoriesIndex == -1) {
                throw new Exception();
            }
            ThreatCategories.add(fullVersion, ThreatFeedType.URL, categoryMappings);
            // The file type is the first column's name, but it is checked per record. A file whose
            // first column is not URLHASH still registers its category mappings, then throws on
            // its first data row.
            String fileType = columnHeaders.getJSONObject(0).get("_NAME").toString();
            for (String recordLine = bufferedReader.readLine(); recordLine != null; recordLine = bufferedReader.readLine()) {
                String[] recordValues = recordLine.split("\t");
                if ("URLHASH".equals(fileType)) {
                    // The reputation is stored only when the record reaches that column. For
                    // example, with reputationIndex 2 the record needs at least three fields.
                    // split("\t") drops trailing empty fields, so an empty last field counts as
                    // missing.
                    if (recordValues.length > reputationIndex) {
                        MapDBThreatContent.add(fullVersion, MapDBMapName.URLHASH_REPUTATION, recordValues[urlhashIndex],
                                recordValues[reputationIndex]);
                    }
                    JSONArray categoryIDs = new JSONArray();
                    // Only keys present in the header mappings are kept, in record order. For
                    // example, "3,7,99" with mappings for 3 and 7 stores ["3","7"]. An empty or
                    // missing categories field stores [].
                    String[] categoryKeys = recordValues.length > categoriesIndex ? recordValues[categoriesIndex].split(",") : new String[0];
                    for (String categoryKey : categoryKeys) {
                        Object categoryMappingValue = categoryMappings.opt(categoryKey);
                        if (categoryMappingValue != null) {
                            categoryIDs.put(categoryKey);
                        }
                    }
                    // The category list is written for every URLHASH record, even when it is
                    // empty.
                    MapDBThreatContent.add(fullVersion, MapDBMapName.URLHASH_CATEGORY_IDS, recordValues[urlhashIndex],
                            categoryIDs.toString());
                } else {
                    throw new Exception();
                }
            }
        }
    }
}
