/*
 * Streams every row of CpPolicyCreatorEntries to the HTTP response as a zip holding one policy XML
 * file per suite. Rows are read sorted by CP_SUITE, so each suite's rows come together. A new zip
 * entry is opened, with the root tag, whenever the suite changes, and the previous entry is closed
 * with the closing tag. Each row's XML template has its placeholders for object, activity and
 * action replaced with true or false, according to the policy data manager. Rows with at least one
 * enabled action also get their cx parameters and profile names. The row is then appended to the
 * current entry.
 */
package com.me.dsp.casb.op.component.policy2filesync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.common.CasbGatewayVersion;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class Policy2FileSync {

private static final Logger LOGGER = Logger.getLogger(Policy2FileSync.class.getName());

private static final String DEFAULT_POLICY_CONF_ROOT_OPEN_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "\n<policy-conf xmlns=\"https://www.w3schools.com\"\nxmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
		+ "\nxsi:schemaLocation=\"https://www.w3schools.com policy.xsd\">"
		+ "\n\t";

private static final String DEFAULT_POLICY_CONF_ROOT_CLOSING_TAG = "\n</policy-conf>\n";

public static void sendPolicyAsZipFile(HttpServletResponse response) throws Exception
	{
	LOGGER.log(Level.INFO, "PolicyFileSync - sendPolicyAsZipFile - Started");
	ZipOutputStream zipOutputStream = null;
	ServletOutputStream outputStream = null;
		try
		{
		String fileName = "CpPolicyFiles.zip";
		// The file name is URL-encoded before it is put into the Content-Disposition header.
		fileName = URLEncoder.encode(fileName, "UTF-8");

		response.setContentType("application/zip");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName
				+ "\"");
		response.addHeader("IS_FILE", "true");

		response.addHeader ("AGENT_VERSION", CasbGatewayVersion.getCurrentVersion());

		SelectQuery sq = new SelectQueryImpl(Table.getTable("CpPolicyCreatorEntries"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("CpPolicyCreatorEntries",
				"CP_SUITE"), true));
		DataObject dObj = DBUtils.getPersistence().get(sq);
		Iterator<Row> itr = dObj.getRows("CpPolicyCreatorEntries");

		String previousSuite = null;
		String zipEntryFileName;

		String suite;
		String service;
		String object;
		String activity;
		String policyXml;
		String dlpActions;
		JSONArray dlpActionJsonArr;

		outputStream = response.getOutputStream();
		zipOutputStream = new ZipOutputStream(outputStream);

		// getNewInstance is used, so each request works with its own data manager.
		AdapterPolicy2DataManagerBase dataManager = ImplSwitcher.getNewInstance(AdapterPolicy2DataManagerBase.class);
		while (itr.hasNext())
		{
			Row row = itr.next();
			suite = (String) row.get("CP_SUITE");
			service = (String) row.get("CP_CLOUD_SERVICE");
			object = (String) row.get("OBJECT");
			activity = (String) row.get("ACTIVITY");
			policyXml = (String) row.get("POLICY_XML_ENTRY");
			dlpActions = (String) row.get("DLP_ACTION");
				// DLP_ACTION may hold a JSON array. Otherwise it is split on commas, so
				// "audit,block" becomes ["audit","block"].
				try
				{
				dlpActionJsonArr = new JSONArray(dlpActions);
				}
				catch (JSONException ex)
				{
				dlpActionJsonArr = new JSONArray(Arrays.asList(dlpActions.split(",")));
				}

			// On the first row previousSuite is null, so equalsIgnoreCase is false and the first
			// entry is opened without closing one. For suites A, A, B, the two A rows share one
			// entry, which is closed before B's entry opens.
			if(!suite.equalsIgnoreCase(previousSuite))
			{
				if(previousSuite!=null)
				{
				zipOutputStream.write((DEFAULT_POLICY_CONF_ROOT_CLOSING_TAG).getBytes());
				zipOutputStream.closeEntry();
				}
			// Spaces become dashes, so "Cloud Storage" gives "policy-cloud-storage.xml".
			zipEntryFileName = "policy-"+suite.toLowerCase().replace(' ','-')+".xml";
			ZipEntry zipEntry = new ZipEntry(zipEntryFileName);
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write((DEFAULT_POLICY_CONF_ROOT_OPEN_TAG).getBytes());
			}

			String key;
			JSONArray cxParamsJsonArr = new JSONArray();
			Boolean isAtleastOneActionEnabledForPolicy = Boolean.FALSE;
			String policyName = "";
			for(Object action : dlpActionJsonArr)
			{
			// The placeholder joins object, activity and action. For example, object "File",
			// activity "Upload" and action "block" give "%%%FileUploadblock%%%".
			key = "%%%"+object+activity+action.toString()+"%%%";
				if(dataManager.isPolicyEnabled(suite, service, object, activity, action.toString()))
				{
				policyXml = policyXml.replaceAll(key, Boolean.TRUE.toString());
				// Cx parameters are appended into one array, so it collects entries from every
				// enabled action of the row.
				dataManager.getCxParams(suite, service, object, activity, action.toString(), cxParamsJsonArr);	//creating cx params
				// Audit actions add no profile names. Names from the other enabled actions keep
				// being appended to policyName.
				if(!action.toString().equals("audit"))
				{
					policyName = getEnabledProfileNames(dataManager.getEnabledProfiles(suite, service, object, activity, action.toString()), policyName);
				}

				isAtleastOneActionEnabledForPolicy = Boolean.TRUE;
				}
				else
				{
				policyXml = policyXml.replaceAll(key, Boolean.FALSE.toString());
				}
			}

			// A row with no enabled action is left out of the file, along with its filled-in
			// template.
			if(isAtleastOneActionEnabledForPolicy) //check policy xml has any enabled actions
			{
			policyXml=policyXml.replace("%%%CX_INPUT%%%", cxParamsJsonArr.toString());
			policyXml = policyXml+System.lineSeparator();
			policyXml=policyXml.replace("%%%customer_policy_name%%%", policyName);
			zipOutputStream.write((policyXml).getBytes("UTF-8"));
			}
			previousSuite = suite;

		}
		// The last suite's entry is closed only if a row was read. An empty table gives a zip with
		// no entries.
		if(previousSuite!=null)
		{
		zipOutputStream.write((DEFAULT_POLICY_CONF_ROOT_CLOSING_TAG).getBytes());
		zipOutputStream.closeEntry();
		}
		zipOutputStream.finish();
		outputStream.flush();
		}
		catch (Exception ex)
		{
		// The exception is logged and rethrown. The finally block still closes both streams.
		LOGGER.log(Level.INFO, "CASB - PolicyFileSync - sendPolicyAsZipFile - Exception", ex);
		throw ex;
		}
		finally
		{
		CasbCommonUtils.checkAndClose(zipOutputStream);
		CasbCommonUtils.checkAndClose(outputStream);
		}
	LOGGER.log(Level.INFO, "PolicyFileSync - sendPolicyAsZipFile - ended");
	}

/**
 * Appends each profile's localized name, followed by a comma, to result. Starting from "" with
 * profiles P1 and P2, it returns "P1,P2,", and the trailing comma is kept.
 */
private static String getEnabledProfileNames(Set<Row> profileList, String result)
	{
	String profileName;
		for(Row profileRow : profileList)
		{
		profileName = (String) profileRow.get("PROFILE_NAME");
		result = result + I18NUtils.getInstance().getString(profileName) + ",";
		}
	return result;
	}
}
