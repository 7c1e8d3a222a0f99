/*
 * Fills the domain columns of an event row: it copies the host from the event into the processor's
 * column, then looks that host up in the threat-feed adapter and writes the domain hash,
 * reputation, primary category and category list into the same row. Any failure is logged and
 * reported as false, so the caller can tell the row was not fully filled.
 */
package com.me.dsp.casb.op.component.eventcollection.eventvariables;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.aa.AppManager;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CasbDomainReputationUpdater extends DefaultEventVariableProcessor {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");


public CasbDomainReputationUpdater(Row row) {

	super(row);
}


/**
 * A null host leaves the row untouched. Reputation and primary category are only written when they
 * differ from the AppManager "unknown" values, so those columns keep whatever they held before.
 */
private void fillCategoryInfo(Row dataRow, String wsHost) throws Exception
	{
	if(wsHost != null)
	{
	AdapterThreatFeedsBase threatFeeds = ImplSwitcher.getInstance(AdapterThreatFeedsBase.class);
	JSONObject threatData = threatFeeds.getThreatDataFor(wsHost);
	dataRow.set("DOMAIN_HASH" ,threatData.get("URL_HASH").toString());

	if(threatData.getInt("REPUTATION") != AppManager.UNKNOWN_REPUTATION)
	{
		dataRow.set("DOMAIN_REPUTATION",threatData.getInt("REPUTATION"));
	}
	if(threatData.getInt("PRIMARY_CATEGORY") != AppManager.UNKNOWN_CATEGORY)
	{
		dataRow.set("DOMAIN_PRIMARY_CATEGORY",threatData.getInt("PRIMARY_CATEGORY"));
	}
	dataRow.set("DOMAIN_CATEGORIES",threatData.get("CATEGORIES").toString());
	}
	}

@Override
public boolean processEventVariables(Row dataRow, JSONObject eventObject) {

	try {
		// eventKey and columnName come from the parent processor. A missing key makes get throw,
		// and the catch turns that into false.
		String wsHost = eventObject.get(eventKey).toString();
		// The host column is set before the lookup, so it stays filled even if fillCategoryInfo
		// fails.
		dataRow.set(columnName, wsHost);
		fillCategoryInfo(dataRow,wsHost);
		return true;
	}
	catch (Exception ex) {
		LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		return false;
	}
}
}
