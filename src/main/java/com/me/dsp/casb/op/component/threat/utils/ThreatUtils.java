/*
 * Reads and writes the threat feed settings kept in persistence tables: the host URL parameter, a
 * single stored auth token, the feed version and the newest activity time. Setters pass database
 * exceptions up to the caller. Getters log any exception and return null, so callers see null both
 * for "no data" and for a failure. getThreatAuthToken supplies the refresh token that
 * ConnectionUtils exchanges for an access token.
 */
package com.me.dsp.casb.op.component.threat.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatUtils {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	/**
	 * Only updates an existing row whose PARAM_NAME is "threat.host.url"; if no such row exists,
	 * nothing is inserted.
	 */
	public static void setThreatHost(String hostUrl) throws Exception {
		LOGGER.info("Casb - setThreatHost");
		UpdateQuery update = new UpdateQueryImpl("ThreatParams");
		Criteria criteria = new Criteria(Column.getColumn("ThreatParams", "PARAM_NAME"), "threat.host.url",
				QueryConstants.EQUAL);
		update.setUpdateColumn("PARAM_VALUE", hostUrl);
		update.setCriteria(criteria);
		DBUtils.getPersistence().update(update);
		LOGGER.info("Casb - setThreatHost - completed");
	}
	
	/**
	 * Keeps the table to one token: rows are read with no criteria, a new row is added when the
	 * table is empty, and otherwise the first row is overwritten.
	 */
	public static void setThreatAuthToken(String accessToken) throws Exception {
		
		LOGGER.info("Casb - setThreatAuthToken");
		DataObject dataObject = DBUtils.getPersistence().get("ThreatFeedsTokens", (Criteria) null);
		if (dataObject.isEmpty()) {
			Row row = new Row("ThreatFeedsTokens");
			row.set("TOKEN", accessToken);
			dataObject.addRow(row);
		} else {
			Row row = dataObject.getRow("ThreatFeedsTokens");
			row.set("TOKEN", accessToken);
			dataObject.updateRow(row);
		}
		DBUtils.getPersistence().update(dataObject);
		LOGGER.info("Casb - setThreatAuthToken - completed");
	}
	
	
	/**
	 * Returns null when the table has no row or the read fails.
	 */
	public static String getThreatAuthToken() {
		String result = null;
		try {
			DataObject dataObject = DBUtils.getPersistence().get("ThreatFeedsTokens", (Criteria) null);
			Row row = dataObject.getRow("ThreatFeedsTokens");
			if (row != null) {
				result = (String) row.get("TOKEN");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return result;
	}
	
	/**
	 * A stored version of "0" is replaced by the localized "not downloaded" text. The result is
	 * null when there is no row or on error.
	 */
	public static String getThreatFeedVersion() {
		String result = null;
		try {
			AdapterI18NBase rb = I18NUtils.getInstance();
			DataObject dataObject = DBUtils.getPersistence().get("ThreatFeeds", (Criteria) null);
			Row row = dataObject.getRow("ThreatFeeds");
			if (row != null) {
				result = row.get("FEED_VERSION").toString();
				if(result.equals("0")) {
					result = rb.getString("dsp.webgateway.config.categorization.not_downloaded");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return result;
	}
	
	/**
	 * The rows are sorted on ACTIVITY_TIME with ascending set to false, so the first row is the
	 * newest. Its milliseconds are formatted as a date string, and the result is null when the
	 * table is empty.
	 */
	public static String getThreatActivityTime() {
		String result = null;
		try {
			DataObject dataObject = DBUtils.getPersistence().get("ThreatActivities", (Criteria) null);
			if(!dataObject.isEmpty()) {
				SortColumn sortCol = new SortColumn("ThreatActivities", "ACTIVITY_TIME" , false);
		        dataObject.sortRows("ThreatActivities", new SortColumn[]{sortCol});
				Row row = dataObject.getFirstRow("ThreatActivities");
				Long milliseconds = (Long) row.get("ACTIVITY_TIME");
				result = CasbCommonUtils.convertToDateStr(milliseconds);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return result;
	}
	

}
