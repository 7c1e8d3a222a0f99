/*
 * Exercises the policy list, its filter data, the per-suite policy zip and the creator callbacks
 * through console calls. Profiles are created with PoliciesTest.savePredefined or with hand-built
 * save JSON when params are needed. The class shares one database, so each test that depends on
 * which profiles exist first deletes from DspPolicyProfile.
 */
package com.me.dsp.casb.op.component.config.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.config.policy.PoliciesTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 35-37: policy list by application and control, policy files for agents, creator callbacks. */
public class Policy2Test extends CasbTestBase {

	/**
	 * Runs getPolicy2List with the raw request JSON and parses the printed array.
	 */
	private static JSONArray list(String request) {
		return new JSONArray(console("call Policy2EmberUtil.getPolicy2List " + request).trim());
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (Object o : array) {
			// value.equals compares with the stored object, so a key that holds a number never
			// matches a string value.
			if (value.equals(((JSONObject) o).get(key))) {
				return (JSONObject) o;
			}
		}
		// Fails with the whole array in the message so that a missing entry can be seen.
		throw new AssertionError(value + " not in " + array);
	}

	@Test
	public void policyListByApplicationAndByControl() {
		console("sql delete from DspPolicyProfile");
		long id = PoliciesTest.savePredefined("new", "Uploads", "blockfileupload", "onedrive").getLong("profile_id");

		JSONArray apps = list("{\"VIEW_BY\":\"application\",\"FILTER_DATA\":{\"CP_SUITE\":{\"value\":\"office365\"}}}");
		// The office365 filter leaves four applications.
		assertEquals(4, apps.length());
		JSONObject onedrive = find(apps, "CP_CLOUD_SERVICE", "OneDrive");
		assertEquals("Microsoft 365", onedrive.get("CP_SUITE"));
		assertEquals("icon-onedrive", onedrive.get("ICON_CLASS"));
		JSONObject enabled = onedrive.getJSONArray("ENABLED_POLICIES").getJSONObject(0);
		assertEquals("Block", enabled.get("DLP_ACTION"));
		assertEquals("Default Policy", enabled.getJSONArray("ENABLED_POLICIES").getJSONObject(0).get("POLICY_NAME"));
		// Expected nesting: application, then enabled entries per DLP action, then per policy,
		// then the profiles with their ids.
		assertEquals(id, enabled.getJSONArray("ENABLED_POLICIES").getJSONObject(0).getJSONArray("PROFILES").getJSONObject(0).getLong("PROFILE_ID"));
		assertEquals("Audit", onedrive.getJSONArray("POSSIBLE_POLICIES").getJSONObject(0).get("DLP_ACTION"));
		assertEquals(0, find(apps, "CP_CLOUD_SERVICE", "Outlook").getJSONArray("ENABLED_POLICIES").length());

		JSONArray controls = list("{\"VIEW_BY\":\"control\",\"FILTER_DATA\":{\"OBJECT\":{\"value\":\"file\"},\"DLP_ACTION\":{\"value\":\"block\"}}}");
		// Filtering by the file object and the block action leaves one control, enabled on
		// OneDrive and possible on Google Drive.
		assertEquals(1, controls.length());
		JSONObject upload = controls.getJSONObject(0);
		assertEquals("File", upload.get("OBJECT"));
		assertEquals("OneDrive", upload.getJSONArray("ENABLED_POLICIES").getJSONObject(0).get("CP_CLOUD_SERVICE"));
		assertEquals("Google Drive", upload.getJSONArray("POSSIBLE_POLICIES").getJSONObject(0).get("CP_CLOUD_SERVICE"));

		JSONObject filters = new JSONObject(console("call Policy2EmberUtil.getPolicy2FilterData {\"VIEW_BY\":\"application\"}").trim());
		assertEquals("[all, gsuite, office365]", values(filters.getJSONObject("CP_SUITE").getJSONArray("list")));
		filters = new JSONObject(console("call Policy2EmberUtil.getPolicy2FilterData {\"VIEW_BY\":\"control\"}").trim());
		String actions = values(filters.getJSONObject("DLP_ACTION").getJSONArray("list"));
		// Both orders are accepted after the leading "all".
		assertTrue(actions, actions.equals("[all, block, audit]") || actions.equals("[all, audit, block]"));

		// Every list takes a fresh snapshot of the enabled policies.
		console("sql update DspPolicyProfile set is_enabled = false where profile_id = " + id);
		onedrive = find(list("{\"VIEW_BY\":\"application\"}"), "CP_CLOUD_SERVICE", "OneDrive");
		assertEquals(0, onedrive.getJSONArray("ENABLED_POLICIES").length());
	}

	/**
	 * Gathers each item's "value" and uses List.toString, giving text such as "[all, gsuite,
	 * office365]".
	 */
	private static String values(JSONArray list) {
		List<Object> v = new ArrayList<>();
		list.forEach(o -> v.add(((JSONObject) o).get("value")));
		return v.toString();
	}

	@Test
	public void policyFilesForAgents() throws Exception {
		console("sql delete from DspPolicyProfile");
		// The filter id is read from UVHValues by its pattern, and params attaches a username that
		// should reach the policy file.
		JSONArray rules = new JSONArray().put(new JSONObject().put("status", true).put("filter_id", Long.valueOf(sqlValue("select GEN_VALUE from UVHValues where PATTERN = 'CpPredefinedFilterList:FILTER_ID:gsuite_logincontrol'")))
				.put("params", new JSONArray().put(new JSONObject().put("username", "alice"))));
		// Built by hand because savePredefined cannot send params; profile_config here has no
		// profile_action.
		console("call CasbDspPolicyManager.saveProfileConfiguration {\"isPredefined\":true,\"profile_config\":{\"profile_id\":\"new\",\"policy_category_id\":1,\"profile_name\":\"Sign-in\",\"profile_description\":\"\",\"profile_group\":{\"value\":2}},\"predefined_profile\":{\"dlpRulesList\":" + rules + "}}");
		PoliciesTest.savePredefined("new", "Audit", "auditactions", "office365");
		long off = PoliciesTest.savePredefined("new", "Off", "blockfileupload", "onedrive").getLong("profile_id");
		console("sql update DspPolicyProfile set is_enabled = false where profile_id = " + off);

		File zip = File.createTempFile("policies", ".zip");
		// The zip path is passed quoted as one console argument, and the output lists the response
		// headers.
		String out = console("call Policy2FileSync.sendPolicyAsZipFile \"" + zip + "\"");
		assertTrue(out, out.contains("AGENT_VERSION=1.0.0") && out.contains("Content-Type=application/zip"));
		try (ZipFile z = new ZipFile(zip)) {
			List<String> names = new ArrayList<>();
			z.stream().forEach(e -> names.add(e.getName()));
			// Exactly two entries, in this order, one per suite.
			assertEquals(List.of("policy-gsuite.xml", "policy-office365.xml"), names);
			String gsuite = new String(z.getInputStream(z.getEntry("policy-gsuite.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// params is written as JSON inside cx_input, and the policy name keeps its trailing
			// comma.
			assertTrue(gsuite, gsuite.contains("<policy service=\"gsuite\" object=\"account\" activity=\"login\" block=\"true\" customer_policy_name=\"Sign-in,\"><cx_input>[{\"username\":\"alice\"}]</cx_input></policy>"));
			// Splitting with limit -1 yields one more piece than there are matches, so 2 means
			// exactly one "<policy " entry in the gsuite file.
			assertEquals(gsuite, 2, gsuite.split("<policy ", -1).length);
			String o365 = new String(z.getInputStream(z.getEntry("policy-office365.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// OneDrive appears as audit only, with block false and an empty customer_policy_name.
			assertTrue(o365, o365.contains("<policy service=\"onedrive\" object=\"file\" activity=\"upload\" block=\"false\" audit=\"true\" customer_policy_name=\"\">"));
			assertTrue(o365, o365.trim().endsWith("</policy-conf>"));
		}
		zip.delete();
	}

	@Test
	public void policyFileKeepsDollarAndEscapesAsWritten() throws Exception {
		console("sql delete from DspPolicyProfile");
		String filterId = sqlValue("select GEN_VALUE from UVHValues where PATTERN = 'CpPredefinedFilterList:FILTER_ID:gsuite_logincontrol'");
		String rule = "{\"status\":true,\"filter_id\":" + filterId + ",\"params\":[{\"username\":\"a\\\"b\"}]}";
		// "$1" is the form a Java regex replacement string treats as a group reference, so this
		// name checks that it comes out literally.
		console("call CasbDspPolicyManager.saveProfileConfiguration {\"isPredefined\":true,\"profile_config\":{\"profile_id\":\"new\",\"policy_category_id\":1,\"profile_name\":\"Cost $1\",\"profile_description\":\"\",\"profile_group\":{\"value\":2}},\"predefined_profile\":{\"dlpRulesList\":[" + rule + "]}}");
		File zip = File.createTempFile("policies", ".zip");
		console("call Policy2FileSync.sendPolicyAsZipFile \"" + zip + "\"");
		try (ZipFile z = new ZipFile(zip)) {
			String gsuite = new String(z.getInputStream(z.getEntry("policy-gsuite.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// The escaped quote stays as written in the JSON (a\"b) inside cx_input.
			assertTrue(gsuite, gsuite.contains("customer_policy_name=\"Cost $1,\"><cx_input>[{\"username\":\"a\\\"b\"}]</cx_input>"));
		}
		zip.delete();
	}

	@Test
	public void creatorSuccessCallbackUpdatesPolicyTime() {
		console("sql insert into DspWgServerConfig (alias, source_id) values ('gw-1', 201), ('gw-2', 202)");
		// The failure callback sets no policy2_time on either gateway.
		console("call CpPolicyDataRequester.postActionCallOnFailure {}");
		assertEquals("0", sqlValue("select count(*) from DspWgServerConfig where policy2_time is not null"));
		console("call CpPolicyDataRequester.postActionCallOnSuccess {}");
		// The success callback stamps policy2_time on both gateways.
		assertEquals("2", sqlValue("select count(*) from DspWgServerConfig where policy2_time is not null"));
	}
}
