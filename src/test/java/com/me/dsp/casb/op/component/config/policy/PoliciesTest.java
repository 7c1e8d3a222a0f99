/*
 * Drives the policy-profile code through console "call" commands. The helpers build profile JSON
 * by string concatenation, and the tests then check the stored rows with sqlValue and count. Every
 * test shares one database that is reset only before the class, so profiles saved by earlier tests
 * remain, and tests that depend on exact contents first delete from DspPolicyProfile.
 * RecordingListener, registered with the notification hub, turns profile events into "EVENT id"
 * strings that the tests search.
 */
package com.me.dsp.casb.op.component.config.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyAffirmationEnums;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyNotificationEnums;
import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.config.policy.enums.CasbPolicyFilterCondition;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 30-34: profile editor, save, policy XML, file-upload keys and policy events. */
public class PoliciesTest extends CasbTestBase {

	/**
	 * Builds one condition entry. ui numbers it for criteria_pattern and also names it "d"+ui. op
	 * is the numeric operation: in the XML test, 0 comes out as operation="equals" and 3 as
	 * "greater_than". value is spliced in unescaped, so it must not contain a quote or backslash.
	 */
	private static String direct(int ui, String field, int op, String value) {
		return "{\"direct_ui_id\":" + ui + ",\"direct_name\":\"d" + ui + "\",\"direct_param_name\":{\"value\":\"" + field + "\",\"has_additional_data\":false},\"direct_operation\":{\"value\":" + op + "},\"direct_param_value\":\"" + value + "\"}";
	}

	/**
	 * valueToString quotes a String id ("new" becomes "\"new\"") and leaves a long id bare. The
	 * fragment leaves profile_config open, so each caller must close it: saveCustom nests
	 * profile_data inside it, while savePredefined closes it and puts predefined_profile beside
	 * it.
	 */
	private static String profile(Object id, String name) {
		return "\"profile_config\":{\"profile_id\":" + JSONObject.valueToString(id) + ",\"policy_category_id\":1,\"profile_name\":\"" + name + "\",\"profile_description\":\"\",\"profile_group\":{\"value\":1},\"profile_action\":{\"value\":0}";
	}

	/** Saves a custom profile with a two-direct request filter and a one-direct response filter. */
	static JSONObject saveCustom(Object id, String name, String host) {
		// Condition type 3 joins the request directs with AND and type 4 joins the response direct
		// with OR, as the XML test later shows; response_status_code with operation 3 and value
		// 199 is the "greater_than" long comparison.
		String json = "{\"isPredefined\":false," + profile(id, name) + ",\"profile_data\":{"
				+ "\"request_filter\":{\"isEnabled\":true,\"condition_type\":{\"value\":3},\"criteria_pattern\":\"( 1 AND 2 )\",\"directsList\":[" + direct(1, "ws_host", 0, host) + "," + direct(2, "request_method", 0, "POST") + "]},"
				+ "\"response_filter\":{\"isEnabled\":true,\"condition_type\":{\"value\":4},\"criteria_pattern\":\"( 1 )\",\"directsList\":[" + direct(1, "response_status_code", 3, "199") + "]}}}}";
		// The console output ends with a newline, so it is trimmed before parsing; the returned
		// object carries the assigned profile_id and profile_name.
		return new JSONObject(console("call CasbDspPolicyManager.saveProfileConfiguration " + json).trim());
	}

	/** Saves a predefined profile enabling the rules of the given services and DLP type. */
	public static JSONObject savePredefined(Object id, String name, String dlpType, String... services) {
		JSONArray rules = new JSONArray();
		for (String s : services) {
			// Finds the predefined filter for this service and DLP type. If no row matches,
			// sqlValue gives null and Long.valueOf throws, so a misspelled service fails during
			// setup rather than saving an empty rule.
			rules.put(new JSONObject().put("status", true).put("filter_id", Long.valueOf(sqlValue("select filter_id from CpPredefinedFilterList join CpServices using (service_id) join CpDLPType using (dlp_type_id) where service_name = '" + s + "' and dlp_type = '" + dlpType + "'"))));
		}
		// Every save ends its rule list with filter 1 marked off, so it always also sends a rule
		// with status false.
		rules.put(new JSONObject().put("status", false).put("filter_id", 1));
		String json = "{\"isPredefined\":true," + profile(id, name) + "},\"predefined_profile\":{\"dlpRulesList\":" + rules + "}}";
		return new JSONObject(console("call CasbDspPolicyManager.saveProfileConfiguration " + json).trim());
	}

	/**
	 * The argument follows "from", so it may be a table alone or joins plus a where clause.
	 */
	private static int count(String sql) {
		return Integer.parseInt(sqlValue("select count(*) from " + sql));
	}

	@Test
	public void editorDataForNewAndSavedProfiles() {
		JSONObject fresh = new JSONObject(console("call CasbDspPolicyManager.getPProfileConfigJsonForUI {\"profile_id\":\"new\",\"category_name\":\"cloud_protection\"}").trim());
		assertEquals("new", fresh.getJSONObject("profile_config").get("profile_id"));
		assertEquals(1, fresh.getJSONObject("profile_config").getInt("policy_category_id"));
		JSONObject dd = fresh.getJSONObject("dropdownLists");
		assertEquals("Data Leak Prevention", dd.getJSONArray("profile_group_list").getJSONObject(0).get("name"));
		assertEquals(3, dd.getJSONArray("predefined_suite_list").length());
		assertEquals(5, dd.getJSONArray("predefined_dlpType_list").length());
		JSONArray rules = fresh.getJSONObject("predefined_profile").getJSONArray("dlpRulesList");
		// A new profile lists one rule per row of CpPredefinedFilterList, each one unchecked.
		assertEquals(count("CpPredefinedFilterList"), rules.length());
		assertEquals("gsuite", rules.getJSONObject(0).get("service"));
		rules.forEach(r -> assertFalse(((JSONObject) r).getBoolean("status")));

		long id = savePredefined("new", "Login rules", "logincontrol", "office365").getLong("profile_id");
		JSONObject saved = new JSONObject(console("call CasbDspPolicyManager.getPProfileConfigJsonForUI {\"profile_id\":" + id + "}").trim());
		assertTrue(saved.getBoolean("isPredefined"));
		// Saving the profile also mapped it to one policy, which the editor reports as its
		// configured count.
		assertEquals(1, saved.getJSONObject("profile_config").getInt("configured_policies_count"));
		assertEquals("Data Leak Prevention", saved.getJSONObject("profile_config").getJSONObject("profile_group").get("name"));
		long enabled = 0;
		for (Object r : saved.getJSONObject("predefined_profile").getJSONArray("dlpRulesList")) {
			JSONObject rule = (JSONObject) r;
			enabled += rule.getBoolean("status") ? 1 : 0;
			// Each rule must be checked exactly when it is office365 with logincontrol, so the
			// filter 1 that was sent with status false comes back unchecked unless it is that
			// rule.
			assertEquals(rule.getBoolean("status"), rule.get("service").equals("office365") && rule.get("dlpType").equals("logincontrol"));
		}
		assertEquals(1, enabled);
		assertEquals(1, saved.getJSONObject("selectedProfiletype").getInt("value"));
	}

	@Test
	public void saveCustomThenPredefinedProfile() {
		List<String> events = new ArrayList<>();
		// The listener is registered before the save so the creation event is captured in the
		// local list.
		DspPolicyNotification.getInstance().addPolicyNotificationListener(new RecordingListener(events));
		JSONObject saved = saveCustom("new", "Custom", "example.com");
		long id = saved.getLong("profile_id");
		assertEquals("Custom", saved.get("profile_name"));
		assertTrue(events.contains("POLICY_PROFILE_CREATED " + id));
		// A custom profile's mapping row points to its own request and response filters, and
		// is_predefined_filter is false.
		assertEquals("false", sqlValue("select is_predefined_filter from CasbPolicyProfileToFilterMapping where profile_id = " + id));
		assertEquals(2, count("CasbPolicyFilter f join CasbPolicyProfileToFilterMapping m on f.filter_id in (m.request_filter, m.response_filter) where m.profile_id = " + id));
		assertEquals("( 1 AND 2 )", sqlValue("select filter_criteria from CasbPolicyFilter f join CasbPolicyProfileToFilterMapping m on f.filter_id = m.request_filter where m.profile_id = " + id));
		assertEquals(2, count("CasbPolicyDirectFilter d join CasbPolicyProfileToFilterMapping m on d.filter_id = m.request_filter where m.profile_id = " + id));
		assertEquals("3", sqlValue("select direct_operation from CasbPolicyDirectFilter d join CasbPolicyProfileToFilterMapping m on d.filter_id = m.response_filter where m.profile_id = " + id));
		assertEquals(1, count("CasbDspProfileToActionMapping where profile_id = " + id));
		assertEquals(1, count("DspPolicyToProfileMapping where profile_id = " + id));

		// Saving the same id as predefined converts the profile in place; the events list must
		// then also contain a modification event for it.
		JSONObject again = savePredefined(id, "Now predefined", "blockfileupload", "gdrive");
		assertEquals("Now predefined", again.get("profile_name"));
		assertTrue(events.contains("POLICY_PROFILE_MODIFIED " + id));
		assertEquals("true", sqlValue("select is_predefined_filter from CasbPolicyProfileToFilterMapping where profile_id = " + id));
		// coalesce is null only if both filter columns are null, and the console prints that as
		// the word null.
		assertEquals("null", sqlValue("select coalesce(request_filter, response_filter) from CasbPolicyProfileToFilterMapping where profile_id = " + id));
		// Converting to predefined removes the profile's action mapping.
		assertEquals(0, count("CasbDspProfileToActionMapping where profile_id = " + id));
		JSONArray conf = new JSONArray(sqlValue("select filter_json from CpPredefinedFilterConf where profile_id = " + id));
		// Two rules were sent (gdrive on and filter 1 off), but only one entry is stored; it has
		// empty PARAMS because no params were sent.
		assertEquals(1, conf.length());
		assertEquals("", conf.getJSONObject(0).get("PARAMS"));
		// The policy mapping is kept, not duplicated, across the conversion.
		assertEquals(1, count("DspPolicyToProfileMapping where profile_id = " + id));
	}

	@Test
	public void policyXmlHoldsEnabledCustomProfiles() {
		long on = saveCustom("new", "Xml on", "on.example.com").getLong("profile_id");
		long off = saveCustom("new", "Xml off", "off.example.com").getLong("profile_id");
		savePredefined("new", "Xml predefined", "blockfileupload", "onedrive");
		// Disabling is done directly in SQL, so only createXml's own filtering can keep "Xml off"
		// out of the output.
		console("sql update DspPolicyProfile set is_enabled = false where profile_id = " + off);
		String xml = new JSONObject(console("call AdapterCpPolicyBase.createXml").trim()).getString("policyConfStr");
		// customer_policy_name carries the profile name followed by a comma.
		assertTrue(xml, xml.contains("<policy ") && xml.contains("name=\"Xml on\"") && xml.contains("customer_policy_name=\"Xml on,\""));
		assertTrue(xml, xml.contains("<request_filter><group condition=\"AND\"><direct direct_description=\"\" direct_name=\"d1\" fieldname=\"ws_host\" fieldvalue=\"on.example.com\" operation=\"equals\" operation_type=\"string\"/>"));
		assertTrue(xml, xml.contains("<response_filter><group condition=\"OR\"><direct direct_description=\"\" direct_name=\"d1\" fieldname=\"response_status_code\" fieldvalue=\"199\" operation=\"greater_than\" operation_type=\"long\"/>"));
		// profile_action value 0 appears as the BLOCK action.
		assertTrue(xml, xml.contains("<actions_list><action name=\"BLOCK\"/></actions_list>"));
		// Disabled and predefined profiles are left out of this XML, and no profile_id attribute
		// is written.
		assertFalse(xml, xml.contains("Xml off") || xml.contains("Xml predefined") || xml.contains("profile_id"));
		assertTrue(on > 0);
		// The profile id is passed under the policy_id key, and only the enabled custom profile is
		// still expected.
		String listed = new JSONObject(console("call CasbPolicyXML.createXml [{\"policy_id\":" + on + "}]").trim()).getString("policyConfStr");
		assertTrue(listed, listed.contains("name=\"Xml on\"") && !listed.contains("Xml off"));
	}

	@Test
	public void disabledFilterWithDefaultDirectAndBareHeaderField() {
		String json = "{\"isPredefined\":false," + profile("new", "Half") + ",\"profile_data\":{"
				+ "\"request_filter\":{\"isEnabled\":true,\"condition_type\":{\"value\":4},\"criteria_pattern\":\"( 1 )\",\"directsList\":[" + direct(1, "request_headers", 0, "x") + "]},"
				+ "\"response_filter\":{\"isEnabled\":false,\"condition_type\":{\"value\":3},\"criteria_pattern\":\"( 1 )\",\"directsList\":[" + direct(1, "ws_host", 0, "") + "]}}}}";
		// The response filter is saved disabled even though its direct has an empty value, and an
		// action mapping is still written.
		long id = new JSONObject(console("call CasbDspPolicyManager.saveProfileConfiguration " + json).trim()).getLong("profile_id");
		assertEquals(1, count("CasbDspProfileToActionMapping where profile_id = " + id));
		JSONObject data = new JSONObject(console("call CasbDspPolicyManager.getPProfileConfigJsonForUI {\"profile_id\":" + id + "}").trim()).getJSONObject("profile_config").getJSONObject("profile_data");
		// A header field saved with has_additional_data false comes back with additional_data as
		// an empty string.
		assertEquals("", data.getJSONObject("request_filter").getJSONArray("directsList").getJSONObject(0).getJSONObject("direct_param_name").get("additional_data"));
		assertFalse(data.getJSONObject("response_filter").getBoolean("isEnabled"));
	}

	/** A stored filter edited as the editor sends a plain one: a new condition and no criteria JSON. */
	@Test
	public void savedFilterTakesChangedConditionAndCriteriaJson() throws Exception {
		long id = saveCustom("new", "Edited", "ed.example.com").getLong("profile_id");
		long filterId = Long.parseLong(sqlValue("select request_filter from CasbPolicyProfileToFilterMapping where profile_id = " + id));
		// Loads the request filter as an object, changes it the way the editor would, and saves it
		// directly instead of going through the console.
		CasbPolicyFilter filter = CasbPolicyFilter.getFromDB(filterId);
		filter.setFilterCondition(CasbPolicyFilterCondition.OR);
		filter.setFilterCriteriaJSON("");
		filter.save();
		// OR is stored as 4, the same code the JSON uses for condition_type OR.
		assertEquals("4", sqlValue("select filter_condition from CasbPolicyFilter where filter_id = " + filterId));
		// An empty criteria JSON leaves the stored criteria text as it was.
		assertEquals("( 1 AND 2 )", sqlValue("select filter_criteria from CasbPolicyFilter where filter_id = " + filterId));
	}

	@Test
	public void fileUploadKeysOfEnabledPredefinedRules() {
		// Clears all profiles so that only this test's rules can produce keys.
		console("sql delete from DspPolicyProfile");
		savePredefined("new", "Uploads", "blockfileupload", "gdrive", "onedrive");
		long off = savePredefined("new", "Disabled", "messagecontrol", "teams").getLong("profile_id");
		console("sql update DspPolicyProfile set is_enabled = false where profile_id = " + off);
		String keys = console("call AdapterCpPolicyBase.getFileUploadPoliciesList").trim();
		// Either order is accepted, since the order of the keys is not fixed.
		assertTrue(keys, keys.matches("\\[(GDRIVE, ONEDRIVE|ONEDRIVE, GDRIVE)\\]"));
		console("sql update DspPolicy set is_enabled = false");
		// With every policy disabled, the list empties even though the profile stays enabled, so
		// both enabled flags count.
		assertEquals("[]", console("call AdapterCpPolicyBase.getFileUploadPoliciesList").trim());
		// Re-enables the policies because later tests share this database.
		console("sql update DspPolicy set is_enabled = true");
	}

	@Test
	public void profileEventsResyncGatewaysAndDeletionRemovesFilterData() {
		// The two gateways start with no policy or sync times.
		console("sql insert into DspWgServerConfig (alias, source_id) values ('gw-a', 101), ('gw-b', 102)");
		long id = saveCustom("new", "Events", "ev.example.com").getLong("profile_id");
		// Saving a profile stamps both policy times and the sync request time on each gateway.
		assertEquals(2, count("DspWgServerConfig where policy1_time > 0 and policy2_time > 0 and sync_request_time > 0"));

		console("sql update DspWgServerConfig set policy1_time = null, policy2_time = null, sync_request_time = null");
		// With its policy mapping removed, a disabled event for this profile is expected to leave
		// every gateway unsynced.
		console("sql delete from DspPolicyToProfileMapping where profile_id = " + id);
		ArrayList<Long> ids = new ArrayList<>(List.of(id));
		// notifyModules takes an ArrayList, so the immutable List.of is copied into one.
		DspPolicyNotification.getInstance().notifyModules(PolicyNotificationEnums.POLICY_PROFILE_DISABLED, ids);
		assertEquals(0, count("DspWgServerConfig where sync_request_time > 0"));

		long predefined = savePredefined("new", "Events predefined", "blockfileupload", "gdrive").getLong("profile_id");
		// This row has no filter mapping, unlike the two profiles saved through the manager.
		console("sql insert into DspPolicyProfile (profile_name, policy_category_id) values ('No mapping', 1)");
		long unmapped = Long.parseLong(sqlValue("select profile_id from DspPolicyProfile where profile_name = 'No mapping'"));
		ArrayList<Long> all = new ArrayList<>(List.of(id, predefined, unmapped));
		// The hub's answer is keyed by module id; only the entry for 6 is checked.
		DspPolicyNotification.DspPolicyNotificationForModule answer = DspPolicyNotification.getInstance().getAffirmation(PolicyAffirmationEnums.POLICY_PROFILE_TO_BE_DELETED, all).get(6L);
		// Only the unmapped profile is refused; the other two are accepted.
		assertEquals(List.of(unmapped), new ArrayList<>(answer.getErrors().keySet()));
		// Many profiles share the criteria "( 1 AND 2 )", so the host value narrows the check to
		// this profile's directs.
		assertEquals(0, count("CasbPolicyDirectFilter d join CasbPolicyFilter f using (filter_id) where f.filter_criteria = '( 1 AND 2 )' and d.direct_param_value = 'ev.example.com'"));
		assertNull(sqlValue("select request_filter from CasbPolicyProfileToFilterMapping where profile_id = " + id + " and request_filter is not null"));
		// The deletion affirmation itself removed the directs, the request filter and the
		// predefined conf rows of the accepted profiles.
		assertEquals(0, count("CpPredefinedFilterConf where profile_id = " + predefined));
	}

	/** A module listener as the host's hub calls it, recording the events. */
	static class RecordingListener implements com.manageengine.dsp.framework.policy.notification.objects.DspPolicyNotificationListener {
		final List<String> events;

		RecordingListener(List<String> events) {
			this.events = events;
		}

		public Long getModuleId() {
			return -1L;
		}

		public String getModuleName() {
			return "test";
		}

		public void policyNotification(PolicyNotificationEnums e, ArrayList<Long> ids) {
			// Adds one "EVENT id" string per id, the form the contains checks search for.
			ids.forEach(i -> events.add(e + " " + i));
		}

		public DspPolicyNotification.DspPolicyNotificationForModule getAffirmation(PolicyAffirmationEnums e, ArrayList<Long> ids) {
			// Answers with the hub's status object for the ids, so this listener never refuses an
			// affirmation.
			return DspPolicyNotification.getStatusObjectForModule(ids);
		}
	}
}
